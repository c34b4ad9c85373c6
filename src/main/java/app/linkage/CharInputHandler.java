/*
 * On every key press, copies the status bar's body text into the arena panel's title, whatever the
 * key was.
 */
package app.linkage;

class CharInputHandler implements CharKeyListener {

  final StatusBar source;
  final ArenaPanel sink;

  CharInputHandler(StatusBar source, ArenaPanel sink) {
    this.source = source;
    this.sink = sink;
  }

  @Override
  public void onKey(char key, int keyCode) {
    sink.setTitle(StatusBar.bodyOf(source).getText());
  }
}
