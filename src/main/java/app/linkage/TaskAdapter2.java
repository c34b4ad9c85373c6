package app.linkage;

/**
 * Task that clears the controller's items when run.
 */
class TaskAdapter2 implements Task {
    final Controller task;
    final VariableHandleLinker listener;

    TaskAdapter2(VariableHandleLinker self, Controller control) {
        listener = self;
        task = control;
    }

    @Override
    public void run() {
        task.clearItems();
    }
}
