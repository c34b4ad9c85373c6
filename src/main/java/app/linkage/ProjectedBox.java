package app.linkage;

import java.awt.Color;

class ProjectedBox {
    private final boolean visible;
    private final Color color;
    private final EntityHandle2 model;
    private double minX = -100;
    private double minY = -100;
    private double maxX = -100;
    private double maxY = -100;

    final EspModule owner;

    ProjectedBox(EspModule owner, double minX, double minY, double minZ, PointHandle pt, EntityHandle2 model, Color color) {
        this.owner = owner;
        this.model = model;
        this.color = color;

        double[] pDone = BoxRenderer.project(minX + pt.getPointLen(), minY + pt.getPointW(), minZ + pt.getPointY());
        double[] pDtwE = BoxRenderer.project(minX + pt.getPointMag(), minY + pt.getPointW(), minZ + pt.getPointY());
        double[] pDtwW = BoxRenderer.project(minX + pt.getPointMag(), minY + pt.getPointW(), minZ + pt.getPointX());
        double[] pDtwS = BoxRenderer.project(minX + pt.getPointLen(), minY + pt.getPointW(), minZ + pt.getPointX());

        double[] pUpE = BoxRenderer.project(minX + pt.getPointLen(), minY + pt.getPointZ(), minZ + pt.getPointY());
        double[] pUpW = BoxRenderer.project(minX + pt.getPointMag(), minY + pt.getPointZ(), minZ + pt.getPointY());
        double[] pUpS = BoxRenderer.project(minX + pt.getPointMag(), minY + pt.getPointZ(), minZ + pt.getPointX());
        double[] pUpN = BoxRenderer.project(minX + pt.getPointLen(), minY + pt.getPointZ(), minZ + pt.getPointX());

        // the box is only drawn when every corner projects into the depth range [0, 1)
        visible = pDone != null && pDone[2] >= 0.0D && pDone[2] < 1.0D && pDtwE[2] >= 0.0D && pDtwE[2] < 1.0D && pDtwW[2] >= 0.0D && pDtwW[2] < 1.0D && pDtwS[2] >= 0.0D && pDtwS[2] < 1.0D && pUpE[2] >= 0.0D && pUpE[2] < 1.0D && pUpW[2] >= 0.0D && pUpW[2] < 1.0D && pUpS[2] >= 0.0D && pUpS[2] < 1.0D && pUpN[2] >= 0.0D && pUpN[2] < 1.0D;

        if (!visible) {
            return;
        }

        double smallX = pDone[0];
        double smallY = pDone[1];
        double largeX = pUpN[0];
        double largeY = pUpN[1];

        double[] n1 = {pDone[0], pDtwE[0], pDtwW[0], pDtwS[0], pUpE[0], pUpW[0], pUpS[0], pUpN[0]};
        double[] n2 = {pDone[1], pDtwE[1], pDtwW[1], pDtwS[1], pUpE[1], pUpW[1], pUpS[1], pUpN[1]};

        for (double n : n1) {
            if (n < smallX) {
                smallX = n;
            }
        }

        for (double n : n1) {
            if (n > largeX) {
                largeX = n;
            }
        }

        for (double n : n2) {
            if (n < smallY) {
                smallY = n;
            }
        }

        for (double n : n2) {
            if (n > largeY) {
                largeY = n;
            }
        }

        this.minX = smallX;
        this.minY = smallY;
        this.maxX = largeX;
        this.maxY = largeY;
    }

    static boolean isVisible(ProjectedBox c) {
        return c.visible;
    }

    static double getMaxX(ProjectedBox c) {
        return c.maxX;
    }

    static double getMinX(ProjectedBox c) {
        return c.minX;
    }

    static double getMinY(ProjectedBox c) {
        return c.minY;
    }

    static double getMaxY(ProjectedBox c) {
        return c.maxY;
    }

    static EntityHandle2 getModel(ProjectedBox c) {
        return c.model;
    }

    static Color getColor(ProjectedBox c) {
        return c.color;
    }
}
