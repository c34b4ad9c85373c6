/*
 * Callback receiving a player id, action type and event on text submit.
 */
package app.linkage;

public interface TextSubmitListener 
{
    void onTextSubmit(int playerId, int actionType, int event);
}
