package app.linkage;

/**
 * MainMenu2's exit field: entering it ends the program.
 */
class ExitListener implements EntryVisitor {
    final MainMenu2 mainMenu;

    ExitListener(MainMenu2 mainMenu) {
        this.mainMenu = mainMenu;
    }

    @Override
    public void visit(Widget widget) {
        System.exit(0);
    }
}
