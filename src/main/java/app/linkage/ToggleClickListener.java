/*
 * Handles button-0 submits on a CollapsiblePanel: a panel with content is set inactive and
 * propagateState gets true, one without is set active and gets false; other buttons are ignored.
 */
package app.linkage;

class ToggleClickListener implements TextSubmitListener {

            final CollapsiblePanel host;
            ToggleClickListener(CollapsiblePanel host) { this.host = host; }

            @Override
            public void onTextSubmit(int mx, int my, int btn) {
                if (btn != 0) return;
                if (host.hasContent()) {
                    host.setActive5(false);
                    CollapsiblePanel.propagateState(host, true);
                } else {
                    host.setActive5(true);
                    CollapsiblePanel.propagateState(host, false);

                }
            }
        }
