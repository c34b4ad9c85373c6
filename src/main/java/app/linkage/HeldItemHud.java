package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class HeldItemHud extends DraggableWindow {
	public final BooleanOption enabledSetting;
	public final BooleanOption hideSetting;
	public final BooleanOption lockSetting;
	private Object lastUserId;
	private LayoutNode trackedItem;
	private final Stopwatch2 retargetTimer;
	private static HeldItemHud instance;
	private static final Object[] resolvedCache = new Object[5];
	private static final String[] stringCache = new String[5];

	public HeldItemHud() {
		super(Strings.get(2706), true);
		this.enabledSetting = BooleanOption.create(this, decodeText0(2707, 332883748461617L), true,
				decodeText1(2708, 332883748461617L));
		this.hideSetting = BooleanOption.create(this, decodeText2(2709, 332883748461617L), false);
		this.lockSetting = BooleanOption.create(this, decodeText3(2710, 332883748461617L), true);
		this.retargetTimer = new Stopwatch2();
		this.getChildList().add(this.enabledSetting.getComponent());
		this.getChildList().add(this.hideSetting.getComponent());
		this.setScale(123.0);
		this.setOpacity(21.0);
		this.setClipEnabled(false);
		this.setToggleVisible(false);
		this.setOpen(false);
		instance = this;
	}

	private static <T, R> Method findDeclaredMethod(Class<T> owner, String methodName, Class<R> returnType,
			int paramCount, Class<?>[] paramTypes) {
		Method[] methods = owner.getDeclaredMethods();
		int methodCount = methods.length;

		for (int m = 0; m < methodCount; ++m) {
			Method candidate = methods[m];
			if (candidate.getName().equals(methodName) && candidate.getReturnType() == returnType) {
				Class<?>[] candidateParams = candidate.getParameterTypes();
				if (candidateParams.length == paramCount) {
					boolean exact = true;

					for (int i = 0; i < paramCount; ++i) {
						if (candidateParams[i] != paramTypes[i]) {
							exact = false;
							break;
						}
					}

					if (exact) {
						return candidate;
					}
				}
			}
		}

		return null;
	}

	private static <T, R> Method findInheritedMethod(Class<T> owner, String methodName, Class<R> returnType,
			int paramCount, Class<?>[] paramTypes) {
		Method direct = findDeclaredMethod(owner, methodName, returnType, paramCount, paramTypes);
		if (direct != null) {
			return direct;
		} else {
			Class<?>[] ifaces = owner.getInterfaces();
			if (ifaces != null) {
				for (int i = 0; i < ifaces.length; ++i) {
					Class<?> iface = ifaces[i];
					Method found = findInheritedMethod(iface, methodName, returnType, paramCount, paramTypes);
					if (found != null) {
						return found;
					}
				}
			}

			return null;
		}
	}

	public static HeldItemHud getInstance() {
		return instance;
	}

	private void drawEnchantmentLines(double x, double y, ObjectHandle itemStack) {
		GL11.glPushMatrix();
		Brush brush = PlayerState.getItemRenderer();
		float originalObf = brush.getZLevel();
		brush.setZLevel(0.0F);
		GL11.glTranslated(x, y, 0.0);
		brush.renderItemIntoGui(PlayerState.getInventory(), PlayerState.getTexture(), itemStack, 0, 0);
		brush.renderItemOverlay(PlayerState.getInventory(), PlayerState.getTexture(), itemStack, 0, 0);
		brush.setZLevel(originalObf);
		double yOffset = 0.0;
		int sharpness;
		int fireAspect;
		int fortune;
		int looting;
		if (itemStack.getDimensions().isInstance(LinkedStrings.SWORD)) {
			sharpness = ParamUtil.getEnchantmentLevel(Sensor.sharpness().getEffectId(), itemStack);
			fireAspect = ParamUtil.getEnchantmentLevel(Sensor.fireAspect().getEffectId(), itemStack);
			fortune = ParamUtil.getEnchantmentLevel(Sensor.knockback().getEffectId(), itemStack);
			looting = ParamUtil.getEnchantmentLevel(Sensor.unbreaking().getEffectId(), itemStack);
			if (sharpness > 0) {
				drawTextWithShadow(decodeText4(2714, 332883748461617L) + getCountPrefix(sharpness) + sharpness, 0.0,
						yOffset);
				yOffset += 4.5;
			}

			if (fireAspect > 0) {
				drawTextWithShadow(decodeText5(2715, 332883748461617L) + getCountPrefix(fireAspect) + fireAspect, 0.0,
						yOffset);
				yOffset += 4.5;
			}

			if (fortune > 0) {
				drawTextWithShadow(decodeText6(2716, 332883748461617L) + getCountPrefix(fortune) + fortune, 0.0,
						yOffset);
				yOffset += 4.5;
			}

			if (looting > 0) {
				drawTextWithShadow(decodeText7(2717, 332883748461617L) + getCountPrefix(looting) + looting, 0.0,
						yOffset);
			}
		} else if (itemStack.getDimensions().isInstance(LinkedStrings.BOW)) {
			sharpness = ParamUtil.getEnchantmentLevel(Sensor.power().getEffectId(), itemStack);
			fireAspect = ParamUtil.getEnchantmentLevel(Sensor.punch().getEffectId(), itemStack);
			fortune = ParamUtil.getEnchantmentLevel(Sensor.unbreaking().getEffectId(), itemStack);
			if (sharpness > 0) {
				drawTextWithShadow(decodeText8(2718, 332883748461617L) + getCountPrefix(sharpness) + sharpness, 0.0,
						yOffset);
				yOffset += 4.5;
			}

			if (fireAspect > 0) {
				drawTextWithShadow(decodeText9(2719, 332883748461617L) + getCountPrefix(fireAspect) + fireAspect, 0.0,
						yOffset);
				yOffset += 4.5;
			}

			if (fortune > 0) {
				drawTextWithShadow(decodeText10(2720, 332883748461617L) + getCountPrefix(fortune) + fortune, 0.0,
						yOffset);
			}
		} else if (itemStack.getDimensions().isInstance(LinkedStrings.ARMOR)) {
			sharpness = ParamUtil.getEnchantmentLevel(Sensor.protection().getEffectId(), itemStack);
			fireAspect = ParamUtil.getEnchantmentLevel(Sensor.projectileProtection().getEffectId(), itemStack);
			fortune = ParamUtil.getEnchantmentLevel(Sensor.thorns().getEffectId(), itemStack);
			if (sharpness > 0) {
				drawTextWithShadow(decodeText11(2721, 332883748461617L) + getCountPrefix(sharpness) + sharpness, 0.0,
						yOffset);
				yOffset += 4.5;
			}

			if (fireAspect > 0) {
				drawTextWithShadow(decodeText12(2722, 332883748461617L) + getCountPrefix(fireAspect) + fireAspect, 0.0,
						yOffset);
				yOffset += 4.5;
			}

			if (fortune > 0) {
				drawTextWithShadow(decodeText13(2723, 332883748461617L) + getCountPrefix(fortune) + fortune, 0.0,
						yOffset);
			}
		}

		GlState.disableLighting();
		GL11.glPopMatrix();
	}

	public static void drawTextWithShadow(String text, double x, double y) {
		FontRenderer2 originalFontRenderer = AppController2.instance.getPhysicsEngine().getFont(1.3);
		GL11.glPushMatrix();
		GL11.glTranslated(x, y, 150.0);
		GL11.glScalef(0.5F, 0.5F, 0.5F);
		originalFontRenderer.drawString(text, -1.0, 0.0, -16777216, false);
		originalFontRenderer.drawString(text, 1.0, 0.0, -16777216, false);
		originalFontRenderer.drawString(text, 0.0, -1.0, -16777216, false);
		originalFontRenderer.drawString(text, 0.0, 1.0, -16777216, false);
		originalFontRenderer.drawText(text, 0.0, 0.0, -1);
		if (GameHud.getStateFlag()) {
			originalFontRenderer.drawText(text, 0.0, 0.0, -1);
		}

		GL11.glScalef(2.0F, 2.0F, 2.0F);
		GL11.glPopMatrix();
	}

	@Override
	public void onClose() {
		super.onClose();
		ShapeHandle settings = PlayerState.getStats();
		if (this.lastUserId == null || settings.isPresent() && !settings.getHandle().equals(this.lastUserId)) {
			this.trackedItem = null;
			this.lastUserId = PlayerState.getStats().getHandle();
		}

		if (!this.isHighlightActive() || this.isContentVisible() || !this.isEnabled()) {
			this.trackedItem = null;
		} else if (!PlayerState.getSettings().isNull() && !settings.isNull()) {
			if (this.trackedItem != null
					&& !PlayerState.getStats().getLoadedEntities().contains(this.trackedItem.getHandle())) {
				this.trackedItem = null;
			}

			if (this.trackedItem != null) {
				double diffX = this.trackedItem.getPosX() - this.trackedItem.getLastPosX();
				double diffY = this.trackedItem.getPosY() - this.trackedItem.getLastPosY();
				double diffZ = this.trackedItem.getPosZ() - this.trackedItem.getLastPosZ();
				double distance = Math.max(MathUtil.sqrtAsFloat(diffX * diffX + diffY * diffY + diffZ * diffZ),
						PlayerState.getSettings().distanceTo(this.trackedItem));
				if (!PlayerState.getStats().getLoadedEntities().contains(this.trackedItem.getHandle())
						|| distance > 10.0 || this.retargetTimer.hasElapsed(3000L)) {
					this.trackedItem = null;
				}
			}

			KillAura2 killAura2 = AppController2.instance.getModules().getModule(KillAura2.class);
			if (killAura2.getCurrentTarget() != null) {
				this.trackedItem = killAura2.getCurrentTarget();
				this.retargetTimer.reset();
			}

		} else {
			this.trackedItem = null;
		}
	}

	public void onTargetChanged(TargetEvent event) {
		if (this.isContentVisible() || !this.isEnabled() || !this.isHighlightActive()) {
			this.trackedItem = null;
			return;
		}

		if (event.getTarget().isInstance(LinkedStrings.LIVING_ENTITY)
				&& !event.getTarget().isInstance(LinkedStrings.IGNORED_ENTITY)) {
			this.trackedItem = new LayoutNode(event.getTarget().getHandle());
			this.retargetTimer.reset();
		}

	}

	private int[] findSurroundingIndices(float[] arr, float value) {
		int index = 0;

		while (index < arr.length && arr[index] <= value) {
			++index;
		}

		if (index >= arr.length) {
			index = arr.length - 1;
		}

		return new int[] { index - 1, index };
	}

	private Color blendColors(Color color1, Color color2, double ratio) {
		float floatRatio = (float) ratio;
		float invertedRatio = 1.0F - floatRatio;
		float[] rgb1 = new float[3];
		float[] rgb2 = new float[3];
		color1.getColorComponents(rgb1);
		color2.getColorComponents(rgb2);
		float red = rgb1[0] * floatRatio + rgb2[0] * invertedRatio;
		float green = rgb1[1] * floatRatio + rgb2[1] * invertedRatio;
		float blue = rgb1[2] * floatRatio + rgb2[2] * invertedRatio;
		if (red < 0.0F) {
			red = 0.0F;
		} else if (red > 255.0F) {
			red = 255.0F;
		}

		if (green < 0.0F) {
			green = 0.0F;
		} else if (green > 255.0F) {
			green = 255.0F;
		}

		if (blue < 0.0F) {
			blue = 0.0F;
		} else if (blue > 255.0F) {
			blue = 255.0F;
		}

		Color newColor;
		try {
			newColor = new Color(red, green, blue);
		} catch (IllegalArgumentException e) {
			newColor = Color.RED;
		}

		return newColor;
	}

	private Color interpolateColor(float[] distributions, Color[] arr, float value) {
		Color color = Color.RED;
		if (distributions != null && arr != null && distributions.length == arr.length) {
			int[] surrounding = this.findSurroundingIndices(distributions, value);
			float[] surroundingDist = new float[] { distributions[surrounding[0]], distributions[surrounding[1]] };
			Color[] surroundingColors = new Color[] { arr[surrounding[0]], arr[surrounding[1]] };
			float range = surroundingDist[1] - surroundingDist[0];
			float pointDiff = value - surroundingDist[0];
			float ratio = pointDiff / range;
			color = this.blendColors(surroundingColors[0], surroundingColors[1], 1.0F - ratio);
			return color;
		} else {
			return color;
		}
	}

	public static String getCountPrefix(int count) {
		switch (count) {
		case 1:
			return "";
		case 2:
			return "";
		case 3:
			return "";
		case 4:
			return "";
		case 5:
			return "";
		default:
			return "";
		}
	}

	@Override
	public void reset() {
		super.reset();
		this.setScale(123.0);
		this.setOpacity(20.0);
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		this.setOpacity(AppController2.instance.getRenderer().hudConfig.getOpacity());
		if (!this.isContentVisible() && this.isEnabled()) {
			if (!PlayerState.getSettings().isNull() && !PlayerState.getStats().isNull()) {
				if (this.trackedItem != null
						&& !PlayerState.getStats().getLoadedEntities().contains(this.trackedItem.getHandle())) {
					this.trackedItem = null;
				}

				LayoutNode trackedItem = this.trackedItem;
				if (trackedItem == null && this.enabledSetting.getAngle()) {
					RangeHandle entityInfo = PlayerState.getPlayerInfo();
					if (entityInfo.isPresent() && entityInfo.getRangeStart().isPresent()) {
						EntityHandle2 target = entityInfo.getRangeStart();
						if (target.isInstance(LinkedStrings.LIVING_ENTITY)) {
							trackedItem = new LayoutNode(target.getHandle());
						}
					}
				}

				if (visible && trackedItem == null) {
					return;
				}

				double x = this.getInnerPanel().getX();
				double y = this.getInnerPanel().getY();
				FontRenderer2 fontRenderer2 = AppController2.instance.getPhysicsEngine().getFont(1.0);
				FontRenderer2 largeFontRenderer = AppController2.instance.getPhysicsEngine().getFont(0.7);
				RenderUtil.drawRect(x, y, x + this.getAngle(), y + 37.0,
						visible ? new Color(30, 30, 30, 191) : new Color(30, 30, 30, 240));
				RenderUtil.drawBorderedRect(x + 2.5, y + 2.5, x + 34.5, y + 34.5, 0.5, new Color(60, 60, 60, 127),
						new Color(180, 180, 180, 127));
				if (trackedItem != null) {
					GL11.glPushMatrix();
					GL11.glTranslated(x + 3.0 + 16.0, y + 3.0 + 30.0, 0.0);
					GlState.disableBlend();
					RenderUtil.scissor(x + 3.0, y + 4.0, 31.0, 31.0);
					DrawCalls.drawElements(0, 0, 14, -100.0F, 0.0F, trackedItem);
					GL11.glDisable(3089);
					GlState.enableBlend();
					GL11.glPopMatrix();
				}

				fontRenderer2.drawStringWithShadow(
						trackedItem == null ? decodeText14(2711, 332883748461617L) : trackedItem.getDisplayName(),
						x + 36.5, y + 2.5, -1);
				RenderUtil.drawBorderedRect(x + 36.5, y + 12.0, x + 36.5 + 50.0, y + 16.0, 0.5,
						new Color(60, 60, 60, 127), new Color(180, 180, 180, 127));
				float health = 0.0F;
				if (trackedItem != null) {
					if (trackedItem.isInstance(LinkedStrings.PLAYER)) {
						ThreatTracker tracker = AppController2.instance.getModules().getModule(ThreatTracker.class);
						health = tracker.getHealth(new MotionHandle(trackedItem.getHandle()));
					} else {
						health = trackedItem.getMaxHeight();
					}
				}

				float maxHealth = trackedItem == null ? 12.0F : health;
				float damageDealt = trackedItem == null ? 20.0F : trackedItem.getLineSpacing();
				float absorptionHealth = trackedItem == null ? 4.0F : trackedItem.getHeight();
				float currentHealthPercent = maxHealth / Math.max(damageDealt + absorptionHealth, 1.0F);
				float currentHealthPercent2 = maxHealth / Math.max(damageDealt, 1.0F);
				RenderUtil.drawRect(x + 37.0, y + 12.6, x + 37.0 + 49.0F * currentHealthPercent, y + 15.5,
						maxHealth > 0.0F ? RenderUtil.getHealthColor(currentHealthPercent2, true) : Color.RED);
				if (absorptionHealth > 0.0F) {
					RenderUtil.drawRectArgb(x + 37.0 + 49.0F * currentHealthPercent, y + 12.6,
							x + 37.0 + 49.0F * currentHealthPercent
									+ 49.0F * (absorptionHealth / (damageDealt + absorptionHealth)),
							y + 15.5, -2130728448);
				}

				String healthText = (new ValueFormatter(1)).format(maxHealth + absorptionHealth)
						.replace(decodeText15(2712, 332883748461617L), "");
				GL11.glPushMatrix();
				GL11.glTranslated(x + 88.0, y + 12.0, 0.0);
				if (!GameHud.getStateFlag()) {
					GL11.glScalef(0.5F, 0.5F, 0.5F);
				}

				largeFontRenderer.drawStringWithShadow(healthText + decodeText16(2713, 332883748461617L), 0.0, 0.0,
						-1);
				if (!GameHud.getStateFlag()) {
					GL11.glScalef(2.0F, 2.0F, 2.0F);
				}

				GL11.glPopMatrix();
				if (trackedItem == null) {
					int offset = 0;

					for (int index = 0; index < 5; ++index) {
						RenderUtil.drawBorderedRect(x + 36.5 + (double) offset, y + 18.5, x + 52.5 + (double) offset,
								y + 34.5, 0.5, new Color(60, 60, 60, 127), new Color(180, 180, 180, 127));
						offset += 17;
					}
				}

				if (trackedItem != null && trackedItem.isInstance(LinkedStrings.PLAYER)) {
					MotionHandle target = new MotionHandle(trackedItem.getHandle());
					List<ObjectHandle> items = new ArrayList<>();

					// armor slots from top to bottom, then the held item
					for (int i = 3; i >= 0; --i) {
						Object entry = target.getChild().getArmorInventory()[i];
						if (entry != null) {
							items.add(new ObjectHandle(entry));
						}
					}

					if (target.getTarget().isPresent()) {
						items.add(target.getTarget());
					}

					if (items.size() < 1) {
						return;
					}

					int offset = 0;

					for (ObjectHandle item : items) {
						RenderUtil.drawBorderedRect(x + 36.5 + (double) offset, y + 18.5, x + 52.5 + (double) offset,
								y + 34.5, 0.5, new Color(60, 60, 60, 127), new Color(180, 180, 180, 127));
						this.drawEnchantmentLines(x + 36.5 + (double) offset, y + 18.5, item);
						offset += 17;
					}
				}

			} else {
				this.trackedItem = null;
			}
		}
	}

	private static Field findDeclaredField(Class<?> owner, String fieldName, Class<?> fieldType) {
		Field[] fields = owner.getDeclaredFields();
		int fieldCount = fields.length;

		for (int f = 0; f < fieldCount; ++f) {
			Field field = fields[f];
			if (field.getName().equals(fieldName) && field.getType() == fieldType) {
				return field;
			}
		}

		return null;
	}

	private static Field findInheritedField(Class<?> owner, String fieldName, Class<?> fieldType) {
		Field direct = findDeclaredField(owner, fieldName, fieldType);
		if (direct != null) {
			return direct;
		} else {
			Class<?>[] ifaces = owner.getInterfaces();
			if (ifaces != null) {
				for (int i = 0; i < ifaces.length; ++i) {
					Class<?> iface = ifaces[i];
					Field inherited = findInheritedField(iface, fieldName, fieldType);
					if (inherited != null) {
						return inherited;
					}
				}
			}

			return null;
		}
	}

	// Decodes the table entry picked by the code in place and returns its index.
	private static int decodeIndex(long code) {
		int index = (int) (code >>> 46);
		if (stringCache[index] != null) {
			return index;
		} else {
			Object slotValue = resolvedCache[index];
			if (!(slotValue instanceof String)) {
				return index;
			} else {
				int lengthShift;
				switch ((int) (code >>> 42 & 63L)) {
				case 0:
					lengthShift = 40;
					break;
				case 1:
					lengthShift = 47;
					break;
				case 2:
					lengthShift = 33;
					break;
				case 3:
					lengthShift = 50;
					break;
				case 4:
					lengthShift = 32;
					break;
				case 5:
					lengthShift = 26;
					break;
				case 6:
					lengthShift = 30;
					break;
				case 7:
					lengthShift = 39;
					break;
				case 8:
					lengthShift = 20;
					break;
				case 9:
					lengthShift = 57;
					break;
				case 10:
					lengthShift = 31;
					break;
				case 11:
					lengthShift = 48;
					break;
				case 12:
					lengthShift = 55;
					break;
				case 13:
					lengthShift = 58;
					break;
				case 14:
					lengthShift = 38;
					break;
				case 15:
					lengthShift = 28;
					break;
				case 16:
					lengthShift = 42;
					break;
				case 17:
					lengthShift = 6;
					break;
				case 18:
					lengthShift = 11;
					break;
				case 19:
					lengthShift = 29;
					break;
				case 20:
					lengthShift = 1;
					break;
				case 21:
					lengthShift = 7;
					break;
				case 22:
					lengthShift = 49;
					break;
				case 23:
					lengthShift = 44;
					break;
				case 24:
					lengthShift = 24;
					break;
				case 25:
					lengthShift = 9;
					break;
				case 26:
					lengthShift = 36;
					break;
				case 27:
					lengthShift = 5;
					break;
				case 28:
					lengthShift = 25;
					break;
				case 29:
					lengthShift = 8;
					break;
				case 30:
					lengthShift = 61;
					break;
				case 31:
					lengthShift = 22;
					break;
				case 32:
					lengthShift = 15;
					break;
				case 33:
					lengthShift = 60;
					break;
				case 34:
					lengthShift = 37;
					break;
				case 35:
					lengthShift = 53;
					break;
				case 36:
					lengthShift = 13;
					break;
				case 37:
					lengthShift = 4;
					break;
				case 38:
					lengthShift = 2;
					break;
				case 39:
					lengthShift = 18;
					break;
				case 40:
					lengthShift = 59;
					break;
				case 41:
					lengthShift = 43;
					break;
				case 42:
					lengthShift = 23;
					break;
				case 43:
					lengthShift = 41;
					break;
				case 44:
					lengthShift = 21;
					break;
				case 45:
					lengthShift = 62;
					break;
				case 46:
					lengthShift = 45;
					break;
				case 47:
					lengthShift = 17;
					break;
				case 48:
					lengthShift = 51;
					break;
				case 49:
					lengthShift = 34;
					break;
				case 50:
					lengthShift = 0;
					break;
				case 51:
					lengthShift = 35;
					break;
				case 52:
					lengthShift = 63;
					break;
				case 53:
					lengthShift = 19;
					break;
				case 54:
					lengthShift = 52;
					break;
				case 55:
					lengthShift = 14;
					break;
				case 56:
					lengthShift = 54;
					break;
				case 57:
					lengthShift = 27;
					break;
				case 58:
					lengthShift = 3;
					break;
				case 59:
					lengthShift = 16;
					break;
				case 60:
					lengthShift = 46;
					break;
				case 61:
					lengthShift = 10;
					break;
				case 62:
					lengthShift = 12;
					break;
				default:
					lengthShift = 56;
				}

				int keyLength = lengthShift;
				int byteLength = 6;
				int[] keyBytes = new int[byteLength];

				for (int i = 0; i < byteLength; ++i) {
					int part = (int) (code >>> 7 * (byteLength - 1 - i) & 127L);
					part -= keyLength;
					if (part < 0) {
						part += 128;
					}

					keyBytes[i] = part;
				}

				char[] chars = ((String) slotValue).toCharArray();
				int i = 0;

				while (true) {
					if (i < chars.length) {
						int keyValue = keyBytes[i % keyBytes.length];
						if (keyValue != 0) {
							chars[i] = (char) (chars[i] ^ keyValue);
							++i;
							continue;
						}
					}

					stringCache[index] = new String(chars);
					return index;
				}
			}
		}
	}

	private static <T, R> Method resolveMethod(long code) {
		int index = decodeIndex(code);
		Object payload = resolvedCache[index];
		Method result;
		if (payload instanceof String) {
			String encoded = stringCache[index];
			int pos = 0;
			int sep = encoded.indexOf('\b');
			Class<T> owner = resolveClass(Long.parseLong(encoded.substring(pos, sep), Character.MAX_RADIX));
			pos = sep + 1;
			sep = encoded.indexOf('\b', pos);
			String methodName = encoded.substring(pos, sep);
			pos = sep;
			int segCount = -1;

			do {
				++segCount;
				++pos;
			} while ((pos = encoded.indexOf('\b', pos)) > -1);

			// the last type segment is the return type, the ones before it are the parameters
			int paramCount = segCount - 1;
			Class<?>[] paramTypes = new Class[paramCount];
			Class<R> returnType = null;
			pos = sep + 1;

			for (int i = 0; i < segCount; ++i) {
				sep = encoded.indexOf('\b', pos);
				returnType = resolveClass(Long.parseLong(encoded.substring(pos, sep), Character.MAX_RADIX));
				if (i < paramCount) {
					paramTypes[i] = returnType;
				}

				pos = sep + 1;
			}

			Class cursor = owner;

			while ((result = findDeclaredMethod(cursor, methodName, returnType, paramCount, paramTypes)) == null) {
				if (cursor.getName().equals("java.lang.Object")) {
					break;
				}

				cursor = cursor.getSuperclass();
				if (cursor == null) {
					resolveClass(231414900336059L);
					break;
				}
			}

			if (result == null) {
				cursor = owner;

				while (true) {
					Class[] interfaces;
					if ((interfaces = cursor.getInterfaces()) != null) {
						for (int i = 0; i < interfaces.length; ++i) {
							Class iface = interfaces[i];
							Method inherited = findInheritedMethod(iface, methodName, returnType, paramCount,
									paramTypes);
							if (inherited != null) {
								resolvedCache[index] = inherited;
								return inherited;
							}
						}
					}

					if (cursor.getName().equals("java.lang.Object")) {
						break;
					}

					cursor = cursor.getSuperclass();
					if (cursor == null) {
						cursor = resolveClass(231414900336059L);
					}
				}

				StringBuffer error = new StringBuffer();
				error.append("NoSuchMethodException").append(" in ").append(owner.getName()).append(' ')
						.append(returnType.getName()).append(' ').append(methodName).append('(');
				int i = 0;

				while (true) {
					if (i >= paramCount) {
						error.append(')');
						throw new RuntimeException(error.toString());
					}

					error.append(paramTypes[i].getName());
					++i;
					if (i < paramCount) {
						error.append(", ");
					}
				}
			}

			resolvedCache[index] = result;
		} else {
			result = (Method) payload;
		}

		return result;
	}

	private static <T> Field resolveField(long code) {
		int index = decodeIndex(code);
		Object payload = resolvedCache[index];
		Field result;
		if (payload instanceof String) {
			String encoded = stringCache[index];
			int nextSep = encoded.indexOf('\b');
			Class<T> owner = resolveClass(Long.parseLong(encoded.substring(0, nextSep), Character.MAX_RADIX));
			int nameStart = nextSep + 1;
			nextSep = encoded.indexOf('\b', nameStart);
			String fieldName = encoded.substring(nameStart, nextSep);
			Class<?> fieldType = resolveClass(Long.parseLong(encoded.substring(nextSep + 1), Character.MAX_RADIX));
			Class cursor = owner;

			while ((result = findDeclaredField(cursor, fieldName, fieldType)) == null) {
				Class[] interfaces;
				if ((interfaces = cursor.getInterfaces()) != null) {
					for (int i = 0; i < interfaces.length; ++i) {
						Class iface = interfaces[i];
						Field inherited = findInheritedField(iface, fieldName, fieldType);
						if (inherited != null) {
							resolvedCache[index] = inherited;
							return inherited;
						}
					}
				}

				if (cursor.getName().equals("java.lang.Object")) {
					StringBuffer error = new StringBuffer();
					error.append("NoSuchFieldException").append(" in ").append(owner.getName()).append(' ')
							.append(fieldType.getName()).append(' ').append(fieldName);
					throw new RuntimeException(error.toString());
				}

				cursor = cursor.getSuperclass();
				if (cursor == null) {
					cursor = resolveClass(231414900336059L);
				}
			}

			resolvedCache[index] = result;
		} else {
			result = (Field) payload;
		}

		return result;
	}

	private static <T> Class<T> resolveClass(long code) {
		int index = decodeIndex(code);
		Object payload = resolvedCache[index];

		Class<T> resultClass;
		try {
			if (payload instanceof String) {
				String encoded = stringCache[index];
				resultClass = (Class<T>) Class.forName(encoded);
				resolvedCache[index] = resultClass;
				return resultClass;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}

		resultClass = (Class<T>) payload;
		return resultClass;
	}

	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String encoded,
			MethodType type, long code) {
		// the first character selects the member kind: field getter/setter (static or not), or a virtual, static or special method
		char kind = encoded.charAt(0);
		Class ownerClassFull;
		Field field = null;
		Method method = null;

		try {
			MethodHandle handle;
			if (kind != 'd' && kind != 186 && kind != 'Y' && kind != 'y') {
				method = resolveMethod(code);
				ownerClassFull = method.getDeclaringClass();
				String methodName = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (kind == 229) {
					handle = lookup.findVirtual(ownerClassFull, methodName, methodType);
				} else if (kind == 'W') {
					handle = lookup.findStatic(ownerClassFull, methodName, methodType);
				} else {
					handle = lookup.findSpecial(ownerClassFull, methodName, methodType, ownerClassFull);
				}
			} else {
				field = resolveField(code);
				ownerClassFull = field.getDeclaringClass();
				String fieldName = field.getName();
				Class fieldType = field.getType();
				if (kind == 'd') {
					handle = lookup.findGetter(ownerClassFull, fieldName, fieldType);
				} else if (kind == 186) {
					handle = lookup.findSetter(ownerClassFull, fieldName, fieldType);
				} else if (kind == 'Y') {
					handle = lookup.findStaticGetter(ownerClassFull, fieldName, fieldType);
				} else {
					handle = lookup.findStaticSetter(ownerClassFull, fieldName, fieldType);
				}
			}

			handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
			return handle;
		} catch (Exception e) {
			StringBuilder error = new StringBuilder();
			error.append(e.getClass().getName()).append(" : ")
					.append(field != null ? field.toString() : method != null ? method.toString() : " null ")
					.append(" : ").append(e.toString());
			throw new RuntimeException(error.toString());
		}
	}

	private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String encoded,
			MethodType type, Object[] args) {
		try {
			MethodHandle handle = resolveHandle(lookup, callSite, encoded, type,
					((Long) args[args.length - 1]).longValue());
			callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
			return handle.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// Binds a new call site to bootstrapInvoke, which resolves the real target on first use.
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String encoded, MethodType type) {
		MutableCallSite callSite = new MutableCallSite(type);
		try {
			callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeTarget()
					.asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, encoded, type), type));
			return callSite;
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(encoded).append(" : ")
					.append(type.toString()).toString(), e);
		}
	}

	private static MethodHandle invokeTarget() {
		MethodHandle handle;
		Object invokeTargetValue = CallLinkage.cells.get(5);
		MethodHandle result;
		if (invokeTargetValue == null) {
			try {
				handle = MethodHandles.lookup().findStatic(HeldItemHud.class, "", invokeType());
				result = handle;
				invokeTargetValue = CallLinkage.keep(5, result, null);
			} catch (ReflectiveOperationException exception) {
				Throwable linkageError = CallLinkage.failure(exception);
				invokeTargetValue = CallLinkage.keep(5, null, (LinkageError) linkageError);
			} catch (LinkageError error) {
				invokeTargetValue = CallLinkage.keep(5, null, error);
			}
		}

		result = (MethodHandle) ((CallLinkage) invokeTargetValue).get();
		return result;
	}

	private static MethodType bootstrapType() {
		Class[] bootstrapTypeValue = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, bootstrapTypeValue);
	}

	private static MethodHandle bootstrapHandle() {
		MethodHandle handle;
		Object bootstrapHandleValue = CallLinkage.cells.get(1);
		MethodHandle result;
		if (bootstrapHandleValue == null) {
			try {
				handle = MethodHandles.lookup().findStatic(HeldItemHud.class, "", bootstrapType());
				result = handle;
				bootstrapHandleValue = CallLinkage.keep(1, result, null);
			} catch (ReflectiveOperationException exception) {
				Throwable linkageError = CallLinkage.failure(exception);
				bootstrapHandleValue = CallLinkage.keep(1, null, (LinkageError) linkageError);
			} catch (LinkageError error) {
				bootstrapHandleValue = CallLinkage.keep(1, null, error);
			}
		}

		result = (MethodHandle) ((CallLinkage) bootstrapHandleValue).get();
		return result;
	}

	private static String decodeText0(int offset, long code) {
		CallSite callSite;
		CallLinkage decodeTextValue = CallLinkage.cells.get(0);
		if (decodeTextValue == null) {
			try {
				Object linkedSite = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
				decodeTextValue = CallLinkage.keep(0, linkedSite, null);
			} catch (LinkageError error) {
				decodeTextValue = CallLinkage.keep(0, null, error);
			}
		}

		try {
			callSite = (CallSite) decodeTextValue.get();
			String decodeResult = (String) callSite.getTarget().invokeExact(offset, code);
			return decodeResult;
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	private static String decodeText1(int offset, long code) {
		CallSite callSite;
		CallLinkage decodeText1Value = CallLinkage.cells.get(2);
		if (decodeText1Value == null) {
			try {
				Object linkedSite = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
				decodeText1Value = CallLinkage.keep(2, linkedSite, null);
			} catch (LinkageError error) {
				decodeText1Value = CallLinkage.keep(2, null, error);
			}
		}

		try {
			callSite = (CallSite) decodeText1Value.get();
			String decodeResult = (String) callSite.getTarget().invokeExact(offset, code);
			return decodeResult;
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	private static String decodeText2(int offset, long code) {
		CallSite callSite;
		CallLinkage decodeText2Value = CallLinkage.cells.get(3);
		if (decodeText2Value == null) {
			try {
				Object linkedSite = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
				decodeText2Value = CallLinkage.keep(3, linkedSite, null);
			} catch (LinkageError error) {
				decodeText2Value = CallLinkage.keep(3, null, error);
			}
		}

		try {
			callSite = (CallSite) decodeText2Value.get();
			String decodeResult = (String) callSite.getTarget().invokeExact(offset, code);
			return decodeResult;
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	private static String decodeText3(int offset, long code) {
		CallSite callSite;
		CallLinkage decodeText3Value = CallLinkage.cells.get(4);
		if (decodeText3Value == null) {
			try {
				Object linkedSite = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
				decodeText3Value = CallLinkage.keep(4, linkedSite, null);
			} catch (LinkageError error) {
				decodeText3Value = CallLinkage.keep(4, null, error);
			}
		}

		try {
			callSite = (CallSite) decodeText3Value.get();
			String decodeResult = (String) callSite.getTarget().invokeExact(offset, code);
			return decodeResult;
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	private static String decodeText4(int offset, long code) {
		CallSite callSite;
		CallLinkage decodeText4Value = CallLinkage.cells.get(6);
		if (decodeText4Value == null) {
			try {
				Object linkedSite = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
				decodeText4Value = CallLinkage.keep(6, linkedSite, null);
			} catch (LinkageError error) {
				decodeText4Value = CallLinkage.keep(6, null, error);
			}
		}

		try {
			callSite = (CallSite) decodeText4Value.get();
			String decodeResult = (String) callSite.getTarget().invokeExact(offset, code);
			return decodeResult;
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	private static String decodeText5(int offset, long code) {
		CallSite callSite;
		CallLinkage decodeText5Value = CallLinkage.cells.get(7);
		if (decodeText5Value == null) {
			try {
				Object linkedSite = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
				decodeText5Value = CallLinkage.keep(7, linkedSite, null);
			} catch (LinkageError error) {
				decodeText5Value = CallLinkage.keep(7, null, error);
			}
		}

		try {
			callSite = (CallSite) decodeText5Value.get();
			String decodeResult = (String) callSite.getTarget().invokeExact(offset, code);
			return decodeResult;
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	private static String decodeText6(int offset, long code) {
		CallSite callSite;
		CallLinkage decodeText6Value = CallLinkage.cells.get(8);
		if (decodeText6Value == null) {
			try {
				Object linkedSite = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
				decodeText6Value = CallLinkage.keep(8, linkedSite, null);
			} catch (LinkageError error) {
				decodeText6Value = CallLinkage.keep(8, null, error);
			}
		}

		try {
			callSite = (CallSite) decodeText6Value.get();
			String decodeResult = (String) callSite.getTarget().invokeExact(offset, code);
			return decodeResult;
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	private static String decodeText7(int offset, long code) {
		CallSite callSite;
		CallLinkage decodeText7Value = CallLinkage.cells.get(9);
		if (decodeText7Value == null) {
			try {
				Object linkedSite = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
				decodeText7Value = CallLinkage.keep(9, linkedSite, null);
			} catch (LinkageError error) {
				decodeText7Value = CallLinkage.keep(9, null, error);
			}
		}

		try {
			callSite = (CallSite) decodeText7Value.get();
			String decodeResult = (String) callSite.getTarget().invokeExact(offset, code);
			return decodeResult;
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	private static String decodeText8(int offset, long code) {
		CallSite callSite;
		CallLinkage decodeText8Value = CallLinkage.cells.get(10);
		if (decodeText8Value == null) {
			try {
				Object linkedSite = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
				decodeText8Value = CallLinkage.keep(10, linkedSite, null);
			} catch (LinkageError error) {
				decodeText8Value = CallLinkage.keep(10, null, error);
			}
		}

		try {
			callSite = (CallSite) decodeText8Value.get();
			String decodeResult = (String) callSite.getTarget().invokeExact(offset, code);
			return decodeResult;
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	private static String decodeText9(int offset, long code) {
		CallSite callSite;
		CallLinkage decodeText9Value = CallLinkage.cells.get(11);
		if (decodeText9Value == null) {
			try {
				Object linkedSite = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
				decodeText9Value = CallLinkage.keep(11, linkedSite, null);
			} catch (LinkageError error) {
				decodeText9Value = CallLinkage.keep(11, null, error);
			}
		}

		try {
			callSite = (CallSite) decodeText9Value.get();
			String decodeResult = (String) callSite.getTarget().invokeExact(offset, code);
			return decodeResult;
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	private static String decodeText10(int offset, long code) {
		CallSite callSite;
		CallLinkage decodeText10Value = CallLinkage.cells.get(12);
		if (decodeText10Value == null) {
			try {
				Object linkedSite = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
				decodeText10Value = CallLinkage.keep(12, linkedSite, null);
			} catch (LinkageError error) {
				decodeText10Value = CallLinkage.keep(12, null, error);
			}
		}

		try {
			callSite = (CallSite) decodeText10Value.get();
			String decodeResult = (String) callSite.getTarget().invokeExact(offset, code);
			return decodeResult;
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	private static String decodeText11(int offset, long code) {
		CallSite callSite;
		CallLinkage decodeText11Value = CallLinkage.cells.get(13);
		if (decodeText11Value == null) {
			try {
				Object linkedSite = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
				decodeText11Value = CallLinkage.keep(13, linkedSite, null);
			} catch (LinkageError error) {
				decodeText11Value = CallLinkage.keep(13, null, error);
			}
		}

		try {
			callSite = (CallSite) decodeText11Value.get();
			String decodeResult = (String) callSite.getTarget().invokeExact(offset, code);
			return decodeResult;
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	private static String decodeText12(int offset, long code) {
		CallSite callSite;
		CallLinkage decodeText12Value = CallLinkage.cells.get(14);
		if (decodeText12Value == null) {
			try {
				Object linkedSite = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
				decodeText12Value = CallLinkage.keep(14, linkedSite, null);
			} catch (LinkageError error) {
				decodeText12Value = CallLinkage.keep(14, null, error);
			}
		}

		try {
			callSite = (CallSite) decodeText12Value.get();
			String decodeResult = (String) callSite.getTarget().invokeExact(offset, code);
			return decodeResult;
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	private static String decodeText13(int offset, long code) {
		CallSite callSite;
		CallLinkage decodeText13Value = CallLinkage.cells.get(15);
		if (decodeText13Value == null) {
			try {
				Object linkedSite = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
				decodeText13Value = CallLinkage.keep(15, linkedSite, null);
			} catch (LinkageError error) {
				decodeText13Value = CallLinkage.keep(15, null, error);
			}
		}

		try {
			callSite = (CallSite) decodeText13Value.get();
			String decodeResult = (String) callSite.getTarget().invokeExact(offset, code);
			return decodeResult;
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	private static String decodeText14(int offset, long code) {
		CallSite callSite;
		CallLinkage decodeText14Value = CallLinkage.cells.get(16);
		if (decodeText14Value == null) {
			try {
				Object linkedSite = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
				decodeText14Value = CallLinkage.keep(16, linkedSite, null);
			} catch (LinkageError error) {
				decodeText14Value = CallLinkage.keep(16, null, error);
			}
		}

		try {
			callSite = (CallSite) decodeText14Value.get();
			String decodeResult = (String) callSite.getTarget().invokeExact(offset, code);
			return decodeResult;
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	private static String decodeText15(int offset, long code) {
		CallSite callSite;
		CallLinkage decodeText15Value = CallLinkage.cells.get(17);
		if (decodeText15Value == null) {
			try {
				Object linkedSite = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
				decodeText15Value = CallLinkage.keep(17, linkedSite, null);
			} catch (LinkageError error) {
				decodeText15Value = CallLinkage.keep(17, null, error);
			}
		}

		try {
			callSite = (CallSite) decodeText15Value.get();
			String decodeResult = (String) callSite.getTarget().invokeExact(offset, code);
			return decodeResult;
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	private static String decodeText16(int offset, long code) {
		CallSite callSite;
		CallLinkage decodeText16Value = CallLinkage.cells.get(18);
		if (decodeText16Value == null) {
			try {
				Object linkedSite = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
				decodeText16Value = CallLinkage.keep(18, linkedSite, null);
			} catch (LinkageError error) {
				decodeText16Value = CallLinkage.keep(18, null, error);
			}
		}

		try {
			callSite = (CallSite) decodeText16Value.get();
			String decodeResult = (String) callSite.getTarget().invokeExact(offset, code);
			return decodeResult;
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	private static MethodType invokeType() {
		Class<?>[] invokeTypeValue = new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class,
				MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, invokeTypeValue);
	}

	private static MethodType decodeType() {
		Class<?>[] decodeTypeValue = new Class<?>[] { int.class, long.class };
		return MethodType.methodType(String.class, decodeTypeValue);
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable decodedException) throws T {
		throw (T) decodedException;
	}

	private static void initStringTables() {
		int index = 1;
		resolvedCache[0] = "";
		resolvedCache[index] = int.class;
		stringCache[index] = "java/lang/Integer";
		index = 2;
		resolvedCache[index] = "";
		index = 3;
		resolvedCache[index] = "";
		index = 4;
		resolvedCache[index] = "";
	}

	static {
		initStringTables();
	}

	private static final class CallLinkage {
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(19);
		final Object value;
		final LinkageError error;

		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallLinkage keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new CallLinkage(value, error));
			return cells.get(index);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object value = bootstrap.invokeWithArguments(args);
				if (!(value instanceof CallSite)) {
					throw new ClassCastException();
				} else if (!((CallSite) value).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				} else {
					return value;
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				} else {
					return MethodHandles
							.identity((Class<?>) args[2])
							.invoke(bootstrap.invokeWithArguments(args));
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException exception) {
			LinkageError error;
			if (exception.getCause() instanceof LinkageError) {
				error = (LinkageError) exception.getCause();
			} else {
				error = new IncompatibleClassChangeError(exception.getMessage());
				if (exception instanceof IllegalAccessException) {
					error = new IllegalAccessError(exception.getMessage());
				}

				if (exception instanceof NoSuchMethodException) {
					error = new NoSuchMethodError(exception.getMessage());
				}

				if (exception instanceof NoSuchFieldException) {
					error = new NoSuchFieldError(exception.getMessage());
				}

				error.initCause(exception.getCause() == null ? exception : exception.getCause());
			}

			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
			throw (T) cause;
		}
	}
}
