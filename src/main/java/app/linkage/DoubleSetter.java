/*
 * Consumer that applies its fixed double as the scale of each board view passed to accept.
 */
package app.linkage;

import java.util.function.Consumer;

class DoubleSetter implements Consumer<BoardView> {

    final double value;
    final RaceTrack target;

    DoubleSetter(RaceTrack target, double value) {
        this.target = target;
        this.value = value;
    }

    @Override
    public void accept(BoardView view) {
        view.setScale(value);
    }
}
