/*
 * Enables an event only when the owner's currently selected bundle is not the same object as the
 * stored state.
 */
package app.linkage;

class ChangeChecker implements EventListener
{

    @Override
    public void accept(Event event)
    {
        event.setEnabled(ChoiceModel.selectedOf(owner) != state);
    }

    final BaseBundle state;
    final ChoiceModel owner;

    ChangeChecker(ChoiceModel owner, BaseBundle state)
    {
        this.owner = owner;
        this.state = state;
    }
}
