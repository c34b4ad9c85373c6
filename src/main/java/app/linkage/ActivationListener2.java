package app.linkage;

class ActivationListener2 implements Callback3 {
    final SearchOverlay host;

    ActivationListener2(SearchOverlay searchOverlay) {
        this.host = searchOverlay;
    }

    @Override
    public void onTextSubmit(int x, int y, int button) {
        if (button != 0)
            return;
        SearchOverlay.setRefreshPending(this.host, true);
    }
}
