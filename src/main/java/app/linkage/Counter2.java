package app.linkage;

class Counter2 {
    private int value;

    public Counter2(int value) {
        this.value = value;
    }

    static int getValue(Counter2 counter) {
        return counter.value;
    }
}
