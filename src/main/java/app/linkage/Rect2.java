package app.linkage;

/**
 * One row of a Code attribute's exception table: the pc range it guards, the handler pc and the
 * pool index of the caught class (0 catches everything).
 */
class Rect2 {
    int startPc;
    int endPc;
    int handlerPc;
    int catchType;

    Rect2(int startPc, int endPc, int handlerPc, int catchType) {
        this.startPc = startPc;
        this.endPc = endPc;
        this.handlerPc = handlerPc;
        this.catchType = catchType;
    }
}
