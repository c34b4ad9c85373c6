package app.linkage;

public interface EventListener {

    void onEvent(Event event);
}
