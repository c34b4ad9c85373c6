package app.linkage;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.opengl.GL11;

public class EspModule
        extends SubModule<EntityHighlighter> {
    private final EntityHighlighter settings = this.getParent();
    private final List<ProjectedBox> boxes = new ArrayList<ProjectedBox>();
    private static int[] cache;

    public EspModule(Module parent, String name) {
        super(parent, name);
    }

    public static void setCache(int[] cache) {
        EspModule.cache = cache;
    }

    @Override
    public void onRender() {
        FontRenderer2 fontRenderer = AppController2.instance.getFontManager().getFont(0.9, true);
        GL11.glPushMatrix();
        float scale = 1.0f;
        float divisor = 2.0F;
        GL11.glScalef((scale), (scale), scale);
        GlState.enableAlphaTest();
        float timer = RenderTicks.getScale();
        boolean blend = GL11.glIsEnabled(3042);
        RenderUtil.startDrawing();
        for (ProjectedBox box : this.boxes) {
            float renderY = PlayerState.getState();
            double tx = ProjectedBox.getMinX(box) / (double) divisor / (double) scale / timer;
            double bx = ProjectedBox.getMaxX(box) / (double) divisor / (double) scale / timer;
            double ty = (double) (renderY - ProjectedBox.getMaxY(box) / timer) / divisor / (double) scale;
            double by = (double) (renderY - ProjectedBox.getMinY(box) / timer) / divisor / (double) scale;
            GlState.disableTexture();
            GL11.glLineWidth(1.0f);
            GlState.enableBlend();
            String tag = ProjectedBox.getModel(box).getDisplayName();
            boolean isFriend = AppController2.instance.getFriends().isFriend(tag);
            boolean isNPC = AppController2.instance.getNpcManager().isNpc(tag);
            boolean visible = isFriend || isNPC;
            if (this.settings.ignoreSleeping.getAngle() && (!this.settings.onlyVisible.getAngle() || visible)) {
                GL11.glColor4d(0.0, 0.0, 0.0, 0.4 * (ProjectedBox.getColor(box).getAlpha() / 255.0F));
                GL11.glBegin(2);
                GL11.glVertex2d(tx, ty);
                GL11.glVertex2d(bx, ty);
                GL11.glVertex2d(bx, by);
                GL11.glVertex2d(tx, by);
                GL11.glEnd();
                GL11.glBegin(2);
                GL11.glVertex2d(tx + 1.0, ty + 1.0);
                GL11.glVertex2d(bx - 1.0, ty + 1.0);
                GL11.glVertex2d(bx - 1.0, by - 1.0);
                GL11.glVertex2d(tx + 1.0, by - 1.0);
                GL11.glEnd();
                GlState.enableBlend();
                RenderUtil.setColor(ProjectedBox.getColor(box));
                GL11.glBegin(2);
                GL11.glVertex2d(tx + 0.5, ty + 0.5);
                GL11.glVertex2d(bx - 0.5, ty + 0.5);
                GL11.glVertex2d(bx - 0.5, by - 0.5);
                GL11.glVertex2d(tx + 0.5, by - 0.5);
                GL11.glEnd();
                GlState.disableBlend();
            }
            if (ProjectedBox.getModel(box).isTypeOf(LinkedStrings.LIVING_ENTITY)) {
                LayoutNode settings = new LayoutNode(ProjectedBox.getModel(box).getHandle());
                float health = settings.isTypeOf(LinkedStrings.PLAYER) ? AppController2.instance.getModules().getModule(ThreatTracker.class).getHealth(new MotionHandle(settings.getHandle())) : settings.getHealth();
                if (this.settings.showNames.getAngle() && health >= 0.0f && settings.getMaxHealth() >= 0.0f) {
                    double progress = Math.min(1.0f, health / settings.getMaxHealth());
                    double dy = ty + (by - ty - 1.0) * progress;
                    GlState.enableBlend();
                    GL11.glColor4d(0.0, 0.0, 0.0, 0.4);
                    GL11.glBegin(7);
                    GL11.glVertex2d(tx - 2.0, by - 0.5);
                    GL11.glVertex2d(tx - 2.0, ty + 0.5);
                    GL11.glVertex2d(tx - 4.0, ty + 0.5);
                    GL11.glVertex2d(tx - 4.0, by - 0.5);
                    GL11.glEnd();
                    if (progress >= 0.9) {
                        GL11.glColor4d(0.0, 1.0, 0.0, 1.0);
                    } else if (progress >= 0.75) {
                        GL11.glColor4d(0.9, 1.0, 0.0, 1.0);
                    } else if (progress >= 0.5) {
                        GL11.glColor4d(1.0, 1.0, 0.0, 1.0);
                    } else if (progress >= 0.25) {
                        GL11.glColor4d(1.0, 0.5, 0.0, 1.0);
                    } else if (progress >= 0.0) {
                        GL11.glColor4d(1.0, 0.0, 0.0, 1.0);
                    }
                    GL11.glBegin(7);
                    GL11.glVertex2d(tx - 2.5, dy);
                    GL11.glVertex2d(tx - 2.5, ty + 1.0);
                    GL11.glVertex2d(tx - 3.5, ty + 1.0);
                    GL11.glVertex2d(tx - 3.5, dy);
                    GL11.glEnd();
                }
                if (this.settings.showHealth.getAngle()) {
                    String string = this.settings.showArmor.getAngle() && !visible ? settings.getProfile().getName() : settings.getDisplayName();
                    if (this.settings.showArmor.getAngle()) {
                        string = string.replaceAll("[^§^\\x00-\\x7F]", "");
                    }
                    if (isFriend) {
                        SettingsEntry friend = AppController2.instance.getFriends().getFriend(settings.getDisplayName());
                        if (friend != null) {
                            string = friend.getAlias();
                        }
                    }
                    if (this.settings.showDistance.getAngle()) {
                        Color color = visible ? ProjectedBox.getColor(box) : new Color(0, 0, 0, 95);
                        GlState.disableTexture();
                        RenderUtil.drawBorderedRect(bx + (tx - bx) / 2.0 - (double) fontRenderer.getStringWidth(string, false) / 2.0 - 1.5, ty - 10.0, bx + (tx - bx) / 2.0 + (double) fontRenderer.getStringWidth(string, false) / 2.0 + 1.5, ty - 1.0, 0.5, color, new Color(0, 0, 0, 102));
                        GlState.enableTexture();
                    }
                    fontRenderer.drawString(string, bx + (tx - bx) / 2.0 - (double) fontRenderer.getStringWidth(string, false) / 2.0, ty - 8.0, visible ? -1 : ProjectedBox.getColor(box).getRGB(), false);
                    GL11.glColor4f((float) 1.0f, (float) 1.0f, (float) 1.0f, (float) 1.0f);
                }
            }
            GL11.glDisable(2848);
            GlState.enableTexture();
        }
        RenderUtil.stopDrawing();
        if (blend) {
            GlState.enableBlend();
        } else {
            GlState.disableBlend();
        }
        GL11.glPopMatrix();
        this.boxes.clear();
    }

    @Override
    public void onEntityMove(EntityMoveEvent evt) {
        if (PlayerState.getStats().isHidden()) {
            return;
        }
        EntityHandle2 entity = evt.getEntity();
        double x = evt.getX();
        double y = evt.getY();
        double z = evt.getZ();
        Color color = this.settings.getColor(entity.getHandle());
        if (color == null)
            return;
        float widthHeight = entity.getCollisionBorder();
        PointHandle avec = entity.getBoundingBox().expand(widthHeight, widthHeight, widthHeight);
        PointHandle bvec = PointHandle.ofBox(avec.getPointLen() - entity.getRenderX(), avec.getPointW() - entity.getRenderY(), avec.getPointY() - entity.getRenderZ(), avec.getPointMag() - entity.getRenderX(), avec.getPointZ() - entity.getRenderY(), avec.getPointX() - entity.getRenderZ());
        ProjectedBox box = new ProjectedBox(this, x, y, z, bvec, entity, color);
        if (ProjectedBox.isVisible(box)) {
            this.boxes.add(box);
            if (this.settings.showHealth.getAngle()) {
                evt.setCancelled(true);
            }
        }
    }

    public static int[] getCache() {
        return cache;
    }

    static {
        if (EspModule.getCache() != null) {
            EspModule.setCache(new int[4]);
        }
    }
}
