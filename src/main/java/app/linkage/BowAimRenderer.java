/*
 * Draws a predicted flight path for a held bow, snowball, ender pearl or egg on each render tick,
 * stepping a simple drag-and-gravity model until the path hits a block or an entity, then draws a
 * small cross where it ends. The option names come from five string helpers, each of which links a
 * CallSite once per slot and then calls it with an id and a long key. The rest of the class
 * resolves members lazily. A long key picks a slot in the static cache and decoded arrays, and
 * decodeIndex XORs that slot's string into readable text. resolveClass, resolveMethod and
 * resolveField then turn that text into reflective objects that replace the string, and
 * resolveHandle and invokeBootstrap build method handles from them and relink a MutableCallSite.
 * hitEntity is the only mutable instance state, and it carries one frame's entity-hit result into
 * the next frame's line colour.
 */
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

public class BowAimRenderer extends Module {
	/**
	 * Fetched once in the constructor; every path vertex and the final translation are taken
	 * relative to its interpolated position, so drawing happens in camera-relative coordinates.
	 */
	private final Camera viewPoint;
	
	/**
	 * Field initializers run after super() and before the constructor body, so all four options
	 * already exist when addSettings registers them. While this option is off, a bow's path is
	 * shown only while the bow is being drawn.
	 */
	private final BooleanOption chargeSetting = BooleanOption.create(this, decodeString0(6003, 336514133199795L), false, decodeString1(6004, 336514133199795L));
	private final ColorProperty redTexture = ColorProperty.fromColor(this, decodeString2(6005, 336514133199795L), new Color(255, 0, 0, 255));
	private final ColorProperty blueTexture = ColorProperty.fromColor(this, decodeString3(6006, 336514133199795L), new Color(0, 0, 255, 255));
	private final ColorProperty whiteTexture = ColorProperty.fromColor(this, decodeString4(6007, 336514133199795L), new Color(255, 255, 255));
	
	/**
	 * Set during a render pass when the path ends on an entity, and read at the start of the next
	 * pass to pick the line colour, so the line colour lags one frame behind the cross colour.
	 */
	private boolean hitEntity;
	
	/**
	 * Parallel slots indexed by the top bits of a key. cache holds the encoded string until a
	 * resolver replaces it with the Class, Method or Field. decoded holds the readable text once
	 * decodeIndex has run for that slot.
	 */
	private final static Object[] cache = new Object[5];
	private final static String[] decoded = new String[5];
	static {
		// Must run before any resolver call, because decodeIndex and the resolvers index both
		// arrays and cast the cache entries they find.
		initCaches();
	}
	
	public BowAimRenderer() {
		super(Strings.get(6001), -16535661, Category.ACCENT, Strings.get(6002));
		addSettings(whiteTexture, redTexture, blueTexture, chargeSetting);
		
		viewPoint = PlayerState.getCamera();
	}
	
	private static void initCaches() {
		cache[0] = "";
		// Slot 1 already holds a Class and a filled decoded entry, so decodeIndex returns at its
		// first check and resolveClass returns int.class without calling Class.forName.
		cache[1] = int.class;
		decoded[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	/**
	 * Draws four segments of length 0.25 from the origin along +x, +z, -x and -z, a flat cross in
	 * the XZ plane. The caller has already translated, and possibly rotated, the matrix so the
	 * cross sits at the path's end point.
	 */
	public void drawCrosshair() {
		// Mode 1 is GL_LINES, so each following pair of vertices forms one separate segment.
		GL11.glBegin(1);
		
		float L = 0.25F;
		GL11.glVertex3d(-L, 0, 0);
		GL11.glVertex3d(0, 0, 0);
		
		GL11.glVertex3d(0, 0, -L);
		GL11.glVertex3d(0, 0, 0);
		
		GL11.glVertex3d(L, 0, 0);
		GL11.glVertex3d(0, 0, 0);
		
		GL11.glVertex3d(0, 0, L);
		GL11.glVertex3d(0, 0, 0);
		GL11.glEnd();
	}
	
	/**
	 * Builds a MutableCallSite whose first target is the handle from invokeHandle with the lookup,
	 * the site itself, the name and the type bound in front. asCollector packs the caller's own
	 * arguments into an Object[], and explicitCastArguments adapts the result to the site type, so
	 * the first call through the site sends everything to that handle.
	 */
	private static CallSite bootstrapCallSite(final MethodHandles.Lookup methodHandles_Lookup, final String s, final MethodType methodType) {
        final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
      MethodHandle bootstrapHandle = invokeHandle();
      bootstrapHandle = MethodHandles.insertArguments(bootstrapHandle, 0, methodHandles_Lookup, mutableCallSite, s, methodType);
      MethodHandle target = bootstrapHandle.asCollector(Object[].class, methodType.parameterCount());
      target = MethodHandles.explicitCastArguments(target, methodType);
      mutableCallSite.setTarget(target);
        } catch (final Exception ex) {
            // The message carries the site name and type, so a failure shows which call site could
            // not be linked.
            throw new RuntimeException(
        new StringBuilder().append("").append(" : ").append(s).append(" : ").append(methodType.toString()).toString(),
        ex);
        }
        return mutableCallSite;
    }
    
    /**
     * The last argument must be a boxed long, and it is the resolution key. The site is retargeted
     * to the resolved member so later calls skip resolution, and this first call is completed by
     * spreading the array into the same handle.
     */
    private static Object invokeBootstrap(final MethodHandles.Lookup methodHandles_Lookup, final MutableCallSite mutableCallSite, final String s, final MethodType methodType, final Object[] array) {
        try {
            final long n = (long)array[array.length - 1];
            final MethodHandle bootstrapHandle = resolveHandle(methodHandles_Lookup, mutableCallSite, s, methodType, n);
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(bootstrapHandle, methodType));
            return bootstrapHandle.asSpreader(Object[].class, array.length).invoke(array);
        }
        catch (Throwable t) {
            // rethrow passes the original Throwable on unchanged, checked or not, instead of
            // wrapping it.
            throw rethrow(t);
        }
    }
    
    // The first character of the site name selects the kind of member handle to build
    private static MethodHandle resolveHandle(final MethodHandles.Lookup methodHandles_Lookup, final MutableCallSite mutableCallSite, final String s, final MethodType methodType, final long n) {
        final char char1 = s.charAt(0);
        Field declaredField = null;
        Method declaredMethod = null;
        try {
            final MethodHandle methodHandle;
            // The characters ù, Û, þ and b select a field access resolved through resolveField;
            // every other first character selects a method resolved through resolveMethod.
            if (char1 != '\u00f9' && char1 != '\u00db' && char1 != '\u00fe' && char1 != 'b') {
                declaredMethod = resolveMethod(n);
                final Class<?> declaringClass2 = declaredMethod.getDeclaringClass();
                final String name2 = declaredMethod.getName();
                final MethodType methodType2 = MethodType.methodType(declaredMethod.getReturnType(), declaredMethod.getParameterTypes());
                // 's' gives a virtual call and 'Ò' a static call; any other character gives a
                // special, non-virtual call with the declaring class as the caller.
                if (char1 == 's') {
                    methodHandle = methodHandles_Lookup.findVirtual(declaringClass2, name2, methodType2);
                }
                else if (char1 == '\u00d2') {
                    methodHandle = methodHandles_Lookup.findStatic(declaringClass2, name2, methodType2);
                }
                else {
                    methodHandle = methodHandles_Lookup.findSpecial(declaringClass2, name2, methodType2, declaringClass2);
                }
            }
            else {
                declaredField = resolveField(n);
                final Class<?> declaringClass3 = declaredField.getDeclaringClass();
                final String name3 = declaredField.getName();
                final Class<?> type = declaredField.getType();
                // ù is an instance getter, Û an instance setter, þ a static getter, and the
                // remaining case, b, a static setter.
                if (char1 == '\u00f9') {
                    methodHandle = methodHandles_Lookup.findGetter(declaringClass3, name3, type);
                }
                else if (char1 == '\u00db') {
                    methodHandle = methodHandles_Lookup.findSetter(declaringClass3, name3, type);
                }
                else if (char1 == '\u00fe') {
                    methodHandle = methodHandles_Lookup.findStaticGetter(declaringClass3, name3, type);
                }
                else {
                    methodHandle = methodHandles_Lookup.findStaticSetter(declaringClass3, name3, type);
                }
            }
            // The site type ends with the long key, which the member does not take, so a long
            // parameter is dropped at that position. For example, a site type (Object, long) over
            // an instance getter taking (Object) yields a handle that accepts the long and ignores
            // it.
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, Long.TYPE);
        }
        catch (Exception ex) {
            // The message names the exception class, the field or method found before the failure
            // (or " null " if resolution itself failed) and the exception text; the original
            // exception is not attached as the cause.
            final StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName());
            sb.append(" : ");
            sb.append((declaredField != null) ? declaredField.toString() : ((declaredMethod != null) ? declaredMethod.toString() : " null "));
            sb.append(" : ");
            sb.append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }
	
	@Override
	public void renderAimPreview(final RenderTickEvent event) {
		boolean powerful = false;
		final VersionedPrefs player = PlayerState.getSettings();
		if (!player.getHeldItem().isPresent()) {
			return;
		}
		final ComponentHandle currentItem = player.getHeldItem().get();

		if(!(currentItem.getLabel(LinkedStrings.BOW) || currentItem.getLabel(LinkedStrings.SNOWBALL) || currentItem.getLabel(LinkedStrings.ENDER_PEARL) || currentItem.getLabel(LinkedStrings.EGG))) return;
		
		if(currentItem.getLabel(LinkedStrings.BOW)) powerful = true;
		
		// The start point is the camera's interpolated position, moved 0.16 sideways according to
		// the yaw and lowered 0.1 below eye height; angles are converted from degrees to radians
		// by dividing by 180 and multiplying by π.
		double posX = viewPoint.getInterpX() - MathUtil.cosFast(player.getYaw() / 180.0F * 3.1415927F) * 0.16F;
		double posY = viewPoint.getInterpY() + player.getEyeHeight() - 0.1F;
		double posZ = viewPoint.getInterpZ() - MathUtil.sinFast(player.getYaw() / 180.0F * 3.1415927F) * 0.16F;

		// The direction comes from yaw and pitch. The 1.0 or 0.4 factor cancels out in the
		// normalization further down, so only the later speed factor sets the launch speed.
		double motionX = -MathUtil.sinFast(player.getYaw() / 180.0F * 3.1415927F)
				* MathUtil.cosFast(player.getPitch() / 180.0F * 3.1415927F) * (powerful ? 1.0 : 0.4);
		double motionY = -MathUtil.sinFast(player.getPitch() / 180.0F * 3.1415927F) * (powerful ? 1.0 : 0.4);
		double motionZ = MathUtil.cosFast(player.getYaw() / 180.0F * 3.1415927F)
				* MathUtil.cosFast(player.getPitch() / 180.0F * 3.1415927F) * (powerful ? 1.0 : 0.4);		
		int charge = 0;
		// 40 is the tick count used whenever the bow is not being drawn, which includes every
		// throwable.
		int useItemTicks = 40;
		
		boolean incomplete = false;
		
		// With the charge option off, a bow that is not being drawn shows no path at all.
		if(!chargeSetting.getAngle() && player.getItemInUseCount() <= 0 && powerful) return;
		
		if(player.getItemInUseCount() > 0 && powerful) {
			useItemTicks = player.getItemInUseCount();
			
			incomplete = true;
		}
		
		// Charge is computed as p = (72000 - useItemTicks) / 20, then (p² + 2p) / 3. With 71990
		// ticks, p = 0.5 and power = 0.4167. With 71998 ticks, p = 0.1 and power = 0.07, which is
		// under 0.1, so nothing is drawn. The default of 40 gives far more than 1, which is
		// clamped to full power.
		float power = (72000 - useItemTicks) / 20.0F;
		power = (power * power + power * 2.0F) / 3.0F;

		if (power < 0.1D) {
			return;
		}

		// The clamp caps a bow's launch speed at 1 × 2 × 1.5 = 3.0 units per step.
		if (power > 1.0F) {
			power = 1.0F;
		}

		RenderUtil.beginRender();

		GL11.glPushMatrix();

		PlayerState.getRotation().disableLightmap(0.0);

		// Capability 3042 is GL_BLEND, 3553 is GL_TEXTURE_2D and 2929 is GL_DEPTH_TEST. Their
		// states are saved so that depth testing and texturing can be switched back on at the end
		// only if they were on here.
		boolean blend = GL11.glIsEnabled(3042);
		boolean tex = GL11.glIsEnabled(3553);
		boolean depth = GL11.glIsEnabled(2929);

		if (depth) {
			GL11.glDisable(2929);
		}

		if (tex) {
			GL11.glDisable(3553);
		}

		// 2848 is GL_LINE_SMOOTH, and factors 770 and 771 are SRC_ALPHA and ONE_MINUS_SRC_ALPHA,
		// which give ordinary alpha blending.
		GL11.glEnable(2848);
		GL11.glBlendFunc(770, 771);

		if (!blend) {
			GL11.glEnable(3042);
		}

		// Turns the direction into a unit vector, then scales it by power × 2 × 1.5 for a bow and
		// by 1.5 for a throwable. Since a bow's power here lies between 0.1 and 1, its speed runs
		// from 0.3 to 3.0; for example, power 0.5 gives 1.5.
		float distance = MathUtil.sqrtAsFloat(motionX * motionX + motionY * motionY + motionZ * motionZ);
		motionX /= distance;
		motionY /= distance;
		motionZ /= distance;

		motionX *= (powerful ? power * 2.0F : 1.0F) * 1.5D;
		motionY *= (powerful ? power * 2.0F : 1.0F) * 1.5D;
		motionZ *= (powerful ? power * 2.0F : 1.0F) * 1.5D;

		GL11.glLineWidth(1.5F);
		// Mode 3 is GL_LINE_STRIP, so each vertex added in the loop extends one connected line.
		GL11.glBegin(3);

		boolean stopAll = false;
		boolean isEntity = false;
		// Starts from a RangeHandle built with null, so that isHit can still be asked after the
		// loop even when nothing was hit.
		RangeHandle helper = new RangeHandle(null);
		
		// Half-width of the box placed around each step's point when gathering nearby entities.
		float size = (float) (powerful ? 0.3 : 0.25);
		// The colour reflects the previous frame's entity hit; hitEntity is then cleared and
		// recomputed during this frame's loop.
		if(hitEntity) RenderUtil.setColor(redTexture.isEffectivelyEnabled());
		else RenderUtil.setColor(whiteTexture.isEffectivelyEnabled());
		hitEntity = false;
		// Runs at most 101 steps. The loop stops after the first step whose segment hits a block
		// or an entity, and that step's vertex is still drawn.
		for (int i = 0; i <= 100 && !stopAll; i++) {
			Vec3 pos = Vec3.of(posX, posY, posZ);
			Vec3 next = Vec3.of(posX + motionX, posY + motionY, posZ + motionZ);
			// Block test for the segment from the current point to the next one.
			RangeHandle hit = PlayerState.getStats().createShape(pos, next, false, true, false);

			pos = Vec3.of(posX, posY, posZ);
			next = Vec3.of(posX + motionX, posY + motionY, posZ + motionZ);
			if (hit.isHit()) {
				stopAll = true;
				helper = hit;
			}

			// Candidates come from the chunks around a box of half-size `size` at the current
			// point, passed through setPoint with this step's motion and through translatePoint(1,
			// 1, 1) before the chunk query.
			List<?> list = this.getCollidingBoxes(PointHandle.ofBox(posX - size, posY - size, posZ - size, posX + size, posY + size, posZ + size).setPoint(motionX, motionY, motionZ).translatePoint(1, 1, 1));
			for (int j = 0; j < list.size(); j++) {
				final EntityHandle2 entity = new EntityHandle2(list.get(j));
				if (entity.isOnGround() && entity != player) {
					float border = 0.3F;
					// The entity's box is grown by 0.3 on each axis and intersected with the
					// current segment; an entity hit replaces any block hit found in the same
					// step.
					final RangeHandle mop = entity.getInventory().translatePoint(border, border, border).intersect(pos, next);
					if (mop.isHit()) {
						stopAll = true;
						isEntity = true;
						helper = mop;
					}
				}
			}


			if (stopAll && isEntity) {
				hitEntity = true;
			}
			
			// The per-step motion model: move, multiply every velocity component by 0.99, then
			// subtract gravity from the vertical speed, 0.05 for a bow and 0.03 for a throwable.
			posX += motionX;
			posY += motionY;
			posZ += motionZ;
			float drag = 0.99f;

			motionX *= drag;
			motionY *= drag;
			motionZ *= drag;
			motionY -= (powerful ? 0.05 : 0.03);

			// Each vertex is the point minus the camera's interpolated position, matching the
			// camera-relative rendering.
			GL11.glVertex3d(posX - viewPoint.getInterpX(), posY - viewPoint.getInterpY(), posZ - viewPoint.getInterpZ());
		}

		GL11.glEnd();
		GL11.glDisable(2929);
		GL11.glDisable(3042);
		// Moves the origin to the last computed point so that drawCrosshair draws there; posX,
		// posY and posZ already include the final step's motion.
		GL11.glTranslated(posX - viewPoint.getInterpX(), posY - viewPoint.getInterpY(), posZ - viewPoint.getInterpZ());

		// Side 2 or 3 tilts the cross 90° about X, and side 4 or 5 tilts it about Z; any other
		// side leaves it flat. An entity hit turns the cross blue, and with no hit at all the
		// colour stays as it was.
		if (helper.isHit()) {
			int side = helper.getRangeSheet();
			if (side == 2)
				GL11.glRotatef(90.0F, 1.0F, 0.0F, 0.0F);
			else if (side == 3)
				GL11.glRotatef(90.0F, 1.0F, 0.0F, 0.0F);
			else if (side == 4)
				GL11.glRotatef(90.0F, 0.0F, 0.0F, 1.0F);
			else if (side == 5) {
				GL11.glRotatef(90.0F, 0.0F, 0.0F, 1.0F);
			}

			if (isEntity) RenderUtil.setColor(blueTexture.isEffectivelyEnabled());
			else RenderUtil.setColor(whiteTexture.isEffectivelyEnabled());
		}

		drawCrosshair();

		GL11.glDisable(2848);

		// Depth testing and texturing are switched back on only if they were enabled when the pass
		// began.
		if (depth) {
			GL11.glEnable(2929);
		}

		if (tex) {
			GL11.glEnable(3553);
		}

		if (!blend) {
			GL11.glDisable(3042);
		}

		// Re-enables the lightmap that was switched off before drawing began.
		PlayerState.getRotation().enableLightmap(0.0);

		RenderUtil.endRender();

		// Balances the earlier glPushMatrix, discarding the translation and any rotation applied
		// for the cross.
		GL11.glPopMatrix();
	}
	
	/**
	 * Searches only the fields declared directly on clazz, matching the name and the exact type,
	 * and returns null when none match; the callers walk superclasses and interfaces themselves.
	 */
	private static Field findDeclaredField(final Class<?> clazz, final String anObject, final Class<?> clazz2) {
        final Field[] declaredFields = clazz.getDeclaredFields();
        for (int length = declaredFields.length, i = 0; i < length; ++i) {
            final Field field;
            if ((field = declaredFields[i]).getName().equals(anObject) && field.getType() == clazz2) {
                return field;
            }
        }
        return null;
    }
    
    /**
     * Matches declared methods by name, exact return type, parameter count n, and each parameter
     * type in order by identity. The inner loop returns once all n positions agree, so with n = 0
     * a method matches as soon as its name and return type do.
     */
    private static Method findDeclaredMethod(final Class<?> clazz, final String s, final Class<?> clazz2, final int n, final Class<?>[] array) {
        final Method[] declaredMethods = clazz.getDeclaredMethods();
        for (int length = declaredMethods.length, i = 0; i < length; ++i) {
            final Method method;
            if ((method = declaredMethods[i]).getName().equals(s) && method.getReturnType() == clazz2) {
                final Class<?>[] array2 = method.getParameterTypes();
                if (array2.length == n) {
                    for (int j = 0; ; ++j) {
                        if (j >= n) {
                            return method;
                        }
                        if (array2[j] != array[j]) {
                            break;
                        }
                    }
                }
            }
        }
        return null;
    }

	/**
	 * Converts the box to whole block coordinates: lower bounds are floored, and upper bounds are
	 * floored after adding 1 to give exclusive limits, so 2.3 to 4.7 gives blocks 2, 3 and 4.
	 * Returns false at once if intersects reports nothing in that range. Otherwise returns true if
	 * any block in range exists, has the given container and passes the liquid-height test; the
	 * scan visits every cell even after a match.
	 */
	public boolean isBlockInBox(final PointHandle box, final Flags2 material) {
		final int n = MathUtil.floorDouble(box.getPointLen());
		final int n2 = MathUtil.floorDouble(box.getPointMag() + 1.0);
		final int n3 = MathUtil.floorDouble(box.getPointW());
		final int n4 = MathUtil.floorDouble(box.getPointZ() + 1.0);
		final int n5 = MathUtil.floorDouble(box.getPointY());
		final int n6 = MathUtil.floorDouble(box.getPointX() + 1.0);
		if (!PlayerState.getStats().intersects(n, n3, n5, n2, n4, n6)) {
			return false;
		}
		boolean b = false;
		final Vec3 vec3d = Vec3.of(0.0, 0.0, 0.0);
		for (int i = n; i < n2; ++i) {
			for (int j = n3; j < n4; ++j) {
				for (int k = n5; k < n6; ++k) {
					final Item blockState = PlayerState.getStats().getSegment(i, j, k);
					if (blockState.exists() && blockState.getContainer() == material
							&& (double) n4 >= j + 1 - BlockUtil.getLiquidHeight(PlayerState.getStats().indexOfPoint(i, j, k))) {
						b = true;
					}
				}
			}
		}
		return b;
	}

	/**
	 * Expands the box by 2 on two axes and converts it to chunk indices by dividing by 16 and
	 * flooring. For example, bounds 5 and 20 give chunks floor(3/16) = 0 through floor(22/16) = 1,
	 * and a bound of -1 gives floor(-3/16) = -1. Entities are collected only from chunks for which
	 * chunkExists is true, into a raw list whose elements the caller wraps.
	 */
	public List getCollidingBoxes(final PointHandle axisalignedbb) {
		final ArrayList arraylist = new ArrayList();
		int floorDouble = MathUtil.floorDouble((axisalignedbb.getPointLen() - 2.0) / 16.0);
		int floorDouble2 = MathUtil.floorDouble((axisalignedbb.getPointMag() + 2.0) / 16.0);
		int floorDouble3 = MathUtil.floorDouble((axisalignedbb.getPointY() - 2.0) / 16.0);
		int floorDouble4 = MathUtil.floorDouble((axisalignedbb.getPointX() + 2.0) / 16.0);
		final ShapeHandle worldClient = PlayerState.getStats();
		for (int i = floorDouble; i <= floorDouble2; ++i) {
			for (int j = floorDouble3; j <= floorDouble4; ++j) {
				final ViewpointHandle getChunkFromIndex = worldClient.getChunkProvider();
				if (getChunkFromIndex.chunkExists(i, j)) {
					// PlayerState.getSettings() is passed to collectEntities along with the box
					// and the output list.
					worldClient.getPointAt(i, j).collectEntities(PlayerState.getSettings(), axisalignedbb, arraylist, null);
				}
			}
		}
		return arraylist;
	}
	
	// Decodes the cached entry selected by the key in place and returns its slot
	private static int decodeIndex(final long n) {
		// The top 18 bits select the slot. A slot that is already decoded, or whose cache entry is
		// no longer a String, is returned without further work.
		final int n2 = (int)(n >>> 46);
		if (decoded[n2] != null) {
			return n2;
		}
		if (!(cache[n2] instanceof String)) {
			return n2;
		}
		int n3 = 0;
		// Bits 42 to 47 pick a subtraction offset from this table, and that offset applies to
		// every key group.
		switch ((int)(n >>> 42 & 0x3FL)) {
			case 0: {
				n3 = 16;
				break;
			}
			case 1: {
				n3 = 19;
				break;
			}
			case 2: {
				n3 = 22;
				break;
			}
			case 3: {
				n3 = 39;
				break;
			}
			case 4: {
				n3 = 30;
				break;
			}
			case 5: {
				n3 = 45;
				break;
			}
			case 6: {
				n3 = 34;
				break;
			}
			case 7: {
				n3 = 21;
				break;
			}
			case 8: {
				n3 = 52;
				break;
			}
			case 9: {
				n3 = 44;
				break;
			}
			case 10: {
				n3 = 24;
				break;
			}
			case 11: {
				n3 = 4;
				break;
			}
			case 12: {
				n3 = 38;
				break;
			}
			case 13: {
				n3 = 33;
				break;
			}
			case 14: {
				n3 = 3;
				break;
			}
			case 15: {
				n3 = 63;
				break;
			}
			case 16: {
				n3 = 61;
				break;
			}
			case 17: {
				n3 = 26;
				break;
			}
			case 18: {
				n3 = 9;
				break;
			}
			case 19: {
				n3 = 43;
				break;
			}
			case 20: {
				n3 = 51;
				break;
			}
			case 21: {
				n3 = 42;
				break;
			}
			case 22: {
				n3 = 5;
				break;
			}
			case 23: {
				n3 = 49;
				break;
			}
			case 24: {
				n3 = 55;
				break;
			}
			case 25: {
				n3 = 56;
				break;
			}
			case 26: {
				n3 = 7;
				break;
			}
			case 27: {
				n3 = 40;
				break;
			}
			case 28: {
				n3 = 37;
				break;
			}
			case 29: {
				n3 = 23;
				break;
			}
			case 30: {
				n3 = 20;
				break;
			}
			case 31: {
				n3 = 58;
				break;
			}
			case 32: {
				n3 = 8;
				break;
			}
			case 33: {
				n3 = 13;
				break;
			}
			case 34: {
				n3 = 41;
				break;
			}
			case 35: {
				n3 = 11;
				break;
			}
			case 36: {
				n3 = 27;
				break;
			}
			case 37: {
				n3 = 17;
				break;
			}
			case 38: {
				n3 = 50;
				break;
			}
			case 39: {
				n3 = 48;
				break;
			}
			case 40: {
				n3 = 12;
				break;
			}
			case 41: {
				n3 = 25;
				break;
			}
			case 42: {
				n3 = 2;
				break;
			}
			case 43: {
				n3 = 47;
				break;
			}
			case 44: {
				n3 = 60;
				break;
			}
			case 45: {
				n3 = 35;
				break;
			}
			case 46: {
				n3 = 14;
				break;
			}
			case 47: {
				n3 = 31;
				break;
			}
			case 48: {
				n3 = 0;
				break;
			}
			case 49: {
				n3 = 57;
				break;
			}
			case 50: {
				n3 = 18;
				break;
			}
			case 51: {
				n3 = 32;
				break;
			}
			case 52: {
				n3 = 29;
				break;
			}
			case 53: {
				n3 = 62;
				break;
			}
			case 54: {
				n3 = 46;
				break;
			}
			case 55: {
				n3 = 28;
				break;
			}
			case 56: {
				n3 = 54;
				break;
			}
			case 57: {
				n3 = 6;
				break;
			}
			case 58: {
				n3 = 53;
				break;
			}
			case 59: {
				n3 = 36;
				break;
			}
			case 60: {
				n3 = 10;
				break;
			}
			case 61: {
				n3 = 59;
				break;
			}
			case 62: {
				n3 = 1;
				break;
			}
			default: {
				n3 = 15;
				break;
			}
		}
		final int n4 = n3;
		// Six 7-bit groups taken from the low 42 bits, highest group first, each reduced by the
		// offset and wrapped into 0 to 127, form the XOR key. For example, group 5 with offset 16
		// gives 5 - 16 + 128 = 117.
		final int[] array = new int[6];
		for (int i = 0; i < 6; ++i) {
			int n5 = (int)(n >>> 7 * (5 - i) & 0x7FL) - n4;
			if (n5 < 0) {
				n5 += 128;
			}
			array[i] = n5;
		}
		final char[] charArray = ((String) cache[n2]).toCharArray();
		// The key repeats every six characters, and a key value of zero ends decoding, leaving the
		// remaining characters as they were.
		for (int j = 0; j < charArray.length; ++j) {
			final int n6 = array[j % array.length];
			if (n6 == 0) {
				break;
			}
			charArray[j] ^= (char)n6;
		}
		// The readable text is stored beside the encoded string, which stays in cache until a
		// resolver replaces it.
		decoded[n2] = new String(charArray);
		return n2;
	}
	
	/**
	 * The decoded text holds a class key in base 36, the method name, then type keys, each type
	 * entry followed by a character-code-8 separator; the last type is the return type. The search
	 * covers the class and its superclasses first, then the interfaces of each class in that
	 * chain. The Method found replaces the string in cache, so later calls return it directly.
	 */
	private static Method resolveMethod(final long n) {
		final int decodeIndex = decodeIndex(n);
		Object o = cache[decodeIndex];
		Method declaredMethod2;
		if (o instanceof String) {
			final String s2 = decoded[decodeIndex];
			int n2 = s2.indexOf(8);
			final Class<?> clazz = resolveClass(Long.parseLong(s2.substring(0, n2), 36));
			final int n3 = n2 + 1;
			n2 = s2.indexOf(8, n3);
			final String substring = s2.substring(n3, n2);
			int n4 = n2;
			int index2 = -1;
			// Counts the separated type entries that follow the method name
			do {
				++index2;
				++n4;
			} while ((n4 = s2.indexOf(8, n4)) > -1);
			// The last entry is the return type, so there is one parameter fewer than counted
			// entries; for example, entries A, B and R give parameters (A, B) and return type R.
			final Class<?>[] array = new Class[index2 - 1];
			Class<?> clazz2 = null;
			int n5 = n2 + 1;
			// Every entry is resolved in turn, so clazz2 ends up holding the last one, the return
			// type.
			for (int i = 0; i < index2; ++i) {
				final int n6 = s2.indexOf(8, n5);
				clazz2 = resolveClass(Long.parseLong(s2.substring(n5, n6), 36));
				if (i < array.length) {
					array[i] = clazz2;
				}
				n5 = n6 + 1;
			}
			Class<?> checkSuper = clazz;
			while (true) {
				final Method method = findDeclaredMethod(checkSuper, substring, clazz2, array.length, array);
				if (method != null) {
					cache[decodeIndex] = method;
					return method;
				}
				if (checkSuper.getName().equals("java.lang.Object")) {
					break;
				}
				// When getSuperclass returns null, the class resolved from a fixed key is used as
				// a fallback; in the interface walk below it becomes the next class searched.
				if ((checkSuper = checkSuper.getSuperclass()) == null) {
					resolveClass(253301317824523L);
					break;
				}
			}
			Class<?> checkSuper2 = clazz;
			while (true) {
				final Class<?>[] checkInterface = checkSuper2.getInterfaces();
				if (checkInterface != null) {
					for (int j = 0; j < checkInterface.length; ++j) {
						final Method method = findMethodInInterfaces(checkInterface[j], substring, clazz2, array.length, array);
						if (method != null) {
							cache[decodeIndex] = method;
							return method;
						}
					}
				}
				if (checkSuper2.getName().equals("java.lang.Object")) {
					break;
				}
				if ((checkSuper2 = checkSuper2.getSuperclass()) == null) {
					checkSuper2 = resolveClass(253301317824523L);
				}
			}
			// No match was found anywhere; the message lists the owner class, the return type, the
			// name and the parameter types.
			final StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(clazz2.getName()).append(' ').append(substring).append('(');
			for (int k = 0; k < array.length; ++k) {
				sb.append(array[k].getName());
				if (k + 1 < array.length) {
					sb.append(", ");
				}
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
		else {
			declaredMethod2 = (Method)o;
		}
		return declaredMethod2;
	}
	
	/**
	 * On first use, loads the class named by the slot's decoded text with Class.forName and stores
	 * it in cache. Later calls, and slots seeded with a Class, return the stored object. A load
	 * failure becomes a RuntimeException carrying only the original's toString.
	 */
	private static Class resolveClass(final long n) {
		Object o = null;
		final int decodeIndex = decodeIndex(n);
		Object o2 = cache[decodeIndex];
		Class<?> forName;
		try {
			if (o2 instanceof String) {
				forName = Class.forName(decoded[decodeIndex]);
				cache[decodeIndex] = forName;
				return forName;
			}
		}
		catch (Exception ex) {
			throw new RuntimeException(ex.toString());
		}
		forName = (Class<?>)o2;
		return forName;
	}
	
	/**
	 * Depth-first search: fields declared on clazz first, then each superinterface recursively;
	 * the first match wins.
	 */
	private static Field findFieldInInterfaces(final Class<?> clazz, final String s, final Class<?> clazz2) {
        final Field declaredField = findDeclaredField(clazz, s, clazz2);
        if (declaredField != null) {
            return declaredField;
        }
        final Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Field fieldInInterfaces = findFieldInInterfaces(interfaces[i], s, clazz2);
                if (fieldInInterfaces != null) {
                    return fieldInInterfaces;
                }
            }
        }
        return null;
    }
    
    /**
     * Same depth-first order as findFieldInInterfaces, applied to methods and their full signature
     * match.
     */
    private static Method findMethodInInterfaces(final Class<?> clazz, final String s, final Class<?> clazz2, final int n, final Class<?>[] array) {
        final Method declaredMethod = findDeclaredMethod(clazz, s, clazz2, n, array);
        if (declaredMethod != null) {
            return declaredMethod;
        }
        final Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Method methodInInterfaces = findMethodInInterfaces(interfaces[i], s, clazz2, n, array);
                if (methodInInterfaces != null) {
                    return methodInInterfaces;
                }
            }
        }
        return null;
    }
    
    /**
     * The decoded text holds a class key, the field name and a type key, separated by character
     * code 8 with nothing after the type key. At each class in the chain it checks the declared
     * fields, then fields reachable through that class's interfaces, before moving to the
     * superclass; reaching java.lang.Object without a match throws. The Field found replaces the
     * string in cache.
     */
    private static Field resolveField(final long n) {
        final int decodeIndex = decodeIndex(n);
        final Object o = cache[decodeIndex];
        Field field2;
        if (o instanceof String) {
            final String s2 = decoded[decodeIndex];
            int n2 = s2.indexOf(8);
            final Class<?> clazz = resolveClass(Long.parseLong(s2.substring(0, n2), 36));
            final int n3 = n2 + 1;
            n2 = s2.indexOf(8, n3);
            final String substring = s2.substring(n3, n2);
            final Class<?> type = resolveClass(Long.parseLong(s2.substring(n2 + 1), 36));
            Class<?> checkClass = clazz;
            while (true) {
                final Field field = findDeclaredField(checkClass, substring, type);
                if (field != null) {
                    cache[decodeIndex] = field;
                    return field;
                }
                final Class<?>[] interfaces = checkClass.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Field fieldInInterfaces = findFieldInInterfaces(interfaces[i], substring, type);
                        if (fieldInInterfaces != null) {
                            cache[decodeIndex] = fieldInInterfaces;
                            return fieldInInterfaces;
                        }
                    }
                }
                if (checkClass.getName().equals("java.lang.Object")) {
                    final StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(type.getName()).append(' ').append(substring);
                    throw new RuntimeException(sb.toString());
                }
                checkClass = checkClass.getSuperclass();
                if (checkClass == null) {
                    checkClass = resolveClass(253301317824523L);
                }
            }
        }
        else {
            field2 = (Field)o;
        }
        return field2;
    }
    
    /**
     * Casting to the unchecked type variable lets any Throwable escape without wrapping or a
     * throws clause, and the RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }
    
    /**
     * Links the call site in cell 0 on first use through bootstrapHandle, then calls its target
     * with the id and key. A LinkageError raised during linking is stored and rethrown on every
     * later call rather than retried.
     */
    private static String decodeString0(final int id, final long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                Object value = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkage = CallSiteLinkage.keep(0, value, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
    
    /**
     * Finds the static bootstrap handle of type (Lookup, String, MethodType) returning CallSite
     * once, and keeps it in cell 1; a lookup failure is kept instead as a LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = callSiteType();
                Object value = lookup.findStatic(BowAimRenderer.class, "", type);
                linkage = CallSiteLinkage.keep(1, value, null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }
    
    private static MethodType callSiteType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }
    
    /**
     * The type every string call site must have; CallSiteLinkage.site rejects any site whose
     * target type differs.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }
    
    /**
     * Links and calls in the same way as decodeString0, using cell 2.
     */
    private static String decodeString1(final int id, final long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                Object value = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkage = CallSiteLinkage.keep(2, value, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
    
    /**
     * Links and calls in the same way as decodeString0, using cell 3.
     */
    private static String decodeString2(final int id, final long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                Object value = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkage = CallSiteLinkage.keep(3, value, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
    
    /**
     * Links and calls in the same way as decodeString0, using cell 4.
     */
    private static String decodeString3(final int id, final long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                Object value = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkage = CallSiteLinkage.keep(4, value, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
    
    /**
     * Links and calls in the same way as decodeString0, using cell 5.
     */
    private static String decodeString4(final int id, final long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                Object value = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkage = CallSiteLinkage.keep(5, value, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
    
    /**
     * Finds once, and caches in cell 6, the handle of type (Lookup, MutableCallSite, String,
     * MethodType, Object[]) returning Object that bootstrapCallSite binds as each site's first
     * target.
     */
    private static MethodHandle invokeHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = invokeSiteType();
                Object value = lookup.findStatic(BowAimRenderer.class, "", type);
                linkage = CallSiteLinkage.keep(6, value, null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(6, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }
    
    private static MethodType invokeSiteType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, parameters);
    }
    
    /**
     * Holds, per cell, one lazily linked value or the LinkageError from linking it. Cells 0 and 2
     * to 5 hold string call sites, cell 1 the bootstrap handle and cell 6 the first-call handle.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(7);
        final Object value;
        final LinkageError error;
        
        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet keeps only the first stored result for each index, and a thread that loses
         * the race returns the winner's cell, so all callers share one value or one error.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }
        
        /**
         * A stored error is thrown again on every access, so a failed link never yields a value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        
        /**
         * Runs the bootstrap and checks that the result is a CallSite whose target type equals
         * args[2], the requested MethodType. An Error passes through, and any other Throwable
         * becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        /**
         * Returns a LinkageError cause unchanged. Otherwise maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to their Error counterparts and anything
         * else to IncompatibleClassChangeError, attaching the cause, or the exception itself when
         * there is none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
        
        /**
         * The same unchecked rethrow as the outer rethrow method.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
