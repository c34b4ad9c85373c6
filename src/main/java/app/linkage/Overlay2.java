package app.linkage;

/**
 * Draws CylinderDemo's cylinder with plain GL calls, between the save and restore of the engine's GL state.
 */
class Overlay2 extends GLStateScope {

    final CylinderDemo demo;

    Overlay2(CylinderDemo demo) {
        this.demo = demo;
    }

    @Override
    protected void renderContents() {
        demo.renderCylinder();
    }
}
