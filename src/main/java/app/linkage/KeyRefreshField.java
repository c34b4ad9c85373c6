/*
 * Text input that refilters its grid from the search box text after each key.
 */
package app.linkage;

class KeyRefreshField extends TextInput {

	KeyRefreshField(CellGridPanel c1) {
		super();
		grid = c1;	}

	@Override
	public boolean handleKey(char c1, int c2) {
        boolean flag = super.handleKey(c1, c2);
        // The filter is read only after the base handler has processed the key.
        CellGridPanel.setFilter(grid, CellGridPanel.getSearchBox(grid).getInputField().getValue());
        return flag;
	}

	final CellGridPanel grid;


}
