package app.linkage;

import java.util.Iterator;
import java.util.List;

/**
 * Static helpers for yaw, pitch, distance and block lookups. Angles are in degrees, and
 * getTargetX/getMotionY serve as the x and z coordinates throughout.
 */
public class GeometryUtil {
   private static final boolean legacyOffsetEnabled = JavaVersion.getMajorVersion() > 13;

   public static int yawDelta(EntityHandle2 from, EntityHandle2 to) {
      double dy = 0.0D;
      double dx = to.getTargetX() - from.getTargetX();
      double dz = to.getMotionY() - from.getMotionY();
      // Quadrant test: with dx=1 and dz=1 the result is -45; with dx=1 and dz=-1 it is
      // -90-45=-135; with dx=-1 and dz=-1 it is 90+45=135. When dx or dz is exactly 0, no branch
      // runs and dy stays 0.
      if (dz > 0.0D && dx > 0.0D) {
         dy = Math.toDegrees(-Math.atan(dx / dz));
      } else if (dz > 0.0D && dx < 0.0D) {
         dy = Math.toDegrees(-Math.atan(dx / dz));
      } else if (dz < 0.0D && dx > 0.0D) {
         dy = -90.0D + Math.toDegrees(Math.atan(dz / dx));
      } else if (dz < 0.0D && dx < 0.0D) {
         dy = 90.0D + Math.toDegrees(Math.atan(dz / dx));
      }

      // Folds the difference into 0..180, e.g. dy=-45 and yaw 300 give 345, which becomes 15. The
      // int cast truncates, so 179.9 becomes 179.
      int delta = (int)(Math.abs(dy - from.getBrightness()) % 360.0D);
      if (delta > 180) {
         delta = 360 - delta;
      }

      return delta;
   }

   public static double distanceTo(EntityHandle2 entity, double x, double y, double z) {
      double dx = entity.getTargetX() - x;
      double dy = entity.getZ() - y;
      double dz = entity.getMotionY() - z;
      // Passes through float, so the distance keeps only float precision.
      return (double)MathUtil.sqrtAsFloat(dx * dx + dy * dy + dz * dz);
   }

   public static boolean isStationary(EntityHandle2 entity) {
      return entity.getMotionX() == 0.0D && entity.getMotionSpeed() == 0.0D;
   }

   public static double angularDeltaTo(EntityHandle2 entity, double x, double z) {
      return angularDelta(entity.getTargetX(), entity.getMotionY(), entity.getBrightness(), x, z);
   }

   public static boolean isFacingPoint(EntityHandle2 entity, double x, double z) {
      return isWithinYawRange(entity.getTargetX(), entity.getMotionY(), entity.getBrightness(), x, z);
   }

   public static LayeredPoint findBlockInBox(PointHandle box) {
      int minX = MathUtil.floorDouble(box.getPointMag());
      int maxX = MathUtil.floorDouble(box.getPointLen() + 1.0D);
      int minY = MathUtil.floorDouble(box.getPointW());
      int maxY = MathUtil.floorDouble(box.getPointZ() + 1.0D);
      int minZ = MathUtil.floorDouble(box.getPointY());
      int maxZ = MathUtil.floorDouble(box.getPointX() + 1.0D);
      // Scans from the top layer down and returns the highest solid block. Within a layer, the
      // lowest x is tried first, then the lowest z.
      int y = maxY;

      while(true) {
         // minY itself is never tested. A box spanning y 64.0 to 65.8 checks layers 66 and 65
         // only, and returns null if neither holds a solid block.
         if (y <= minY) {
            return null;
         }

         for(int x = minX; x < maxX; ++x) {
            for(int z = minZ; z < maxZ; ++z) {
               if (PlayerState.getStats().getBlock(x, y, z).getState().isSolid()) {
                  return new LayeredPoint(x, y, z, 0);
               }
            }
         }

         --y;
      }
   }

   public static boolean isLookingUp(EntityHandle2 entity, double x, double y, double z) {
      double dx = x - entity.getTargetX();
      double dy = y - entity.getZ();
      // From major version 14 on, the target point is taken 0.3 lower.
      if (JavaVersion.getMajorVersion() > 13) {
         dy = y - 0.3D - entity.getZ();
      }

      double dz = z - entity.getMotionY();
      float distance = MathUtil.sqrtAsFloat(dx * dx + dz * dz);
      float pitch = (float)(-(Math.atan2(dy, (double)distance) * 180.0D / Math.PI));
      // The int cast truncates toward zero, so a difference between -1 and 0 counts as 0 and gives
      // false.
      return (int)(float)MathUtil.wrapDegrees((double)(entity.getSpeed() - pitch)) < 0;
   }

   public static boolean isSettled(LayoutNode node) {
      if (node == null) {
         return false;
      } else {
         if (LinkedStrings.motionClass.isInstance(node)) {
            MotionHandle motion = (MotionHandle)node;
            boolean hasInvalid = false;
            // Checks every child with no early exit. One invalid child is enough to make the
            // result false.
            Iterator iterator = motion.getChild().elements().iterator();

            while(iterator.hasNext()) {
               Object element = iterator.next();
               ObjectHandle ph = new ObjectHandle(element);
               if (!ph.isValid()) {
                  hasInvalid = true;
               }
            }

            return node.isBaby() && node.getBounds().isValid() && !hasInvalid;
         } else {
            return node.isBaby() && node.getBounds().isValid();
         }
      }
   }

   public static boolean isNearSession(EntityHandle2 entity) {
      return hasNearbySession(entity, 6.0D, 60.0D, true);
   }

   public static boolean hasNearbySessionFacing(EntityHandle2 entity, double maxDist, double maxAngle, boolean skipFriends) {
      Iterator iterator = PlayerState.getStats().getEntities().iterator();

      while(iterator.hasNext()) {
         Object elem = iterator.next();
         if (LinkedStrings.sessionClass.isInstance(elem)) {
            SessionHandle session = new SessionHandle(elem);
            // Skips the entity itself, and skips friends when skipFriends is set.
            if (!session.equals(entity) && (!skipFriends || !AppController2.instance.getProfile().isFriend(session))) {
               double dist = session.getDistanceToward(entity);
               // The negated test lets a NaN distance through. A distance equal to maxDist is
               // rejected.
               if (!(dist >= maxDist)) {
                  // Measures the session's yaw toward the entity. hasNearbySession measures it the
                  // other way round.
                  double delta = (double)yawDelta(session, entity);
                  if (delta < maxAngle) {
                     return true;
                  }
               }
            }
         }
      }

      return false;
   }

   public static double angularDelta(double fromX, double fromZ, double yaw, double toX, double toZ) {
      double dy = 0.0D;
      double dx = toX - fromX;
      double dz = toZ - fromZ;
      if (dz > 0.0D && dx > 0.0D) {
         dy = Math.toDegrees(-Math.atan(dx / dz));
      } else if (dz > 0.0D && dx < 0.0D) {
         dy = Math.toDegrees(-Math.atan(dx / dz));
      } else if (dz < 0.0D && dx > 0.0D) {
         dy = -90.0D + Math.toDegrees(Math.atan(dz / dx));
      } else if (dz < 0.0D && dx < 0.0D) {
         dy = 90.0D + Math.toDegrees(Math.atan(dz / dx));
      }

      double delta = Math.abs(dy - yaw) % 360.0D;
      if (delta > 180.0D) {
         delta = 360.0D - delta;
      }

      return delta;
   }

   public static double renderYawDeltaTo(EntityHandle2 from, EntityHandle2 to) {
      return renderYawDelta(from, to.getRenderX(), to.getRenderY());
   }

   public static int pitchDeltaTo(EntityHandle2 from, EntityHandle2 to) {
      double dx = to.getTargetX() - from.getTargetX();
      // Below major version 14, the aim height adds half of getHealth plus 0.2. From 14 on, that
      // is replaced by a point 0.3 below to's getZ.
      double dy = to.getZ() - from.getZ() + (double)(to.getHealth() / 2.0F) + 0.2D;
      if (JavaVersion.getMajorVersion() > 13) {
         dy = to.getZ() - 0.3D - from.getZ();
      }

      double dz = to.getMotionY() - from.getMotionY();
      float distance = MathUtil.sqrtAsFloat(dx * dx + dz * dz);
      float pitch = (float)(-(Math.atan2(dy, (double)distance) * 180.0D / Math.PI));
      return (int)(float)MathUtil.wrapDegrees((double)(from.getSpeed() - pitch));
   }

   public static boolean isUnsafeSpot(EntityHandle2 entity) {
      return entity instanceof LayoutNode ? entity.isInLava() || ((LayoutNode)entity).getMaxHeight() <= 0.0F : entity.isInLava();
   }

   public static boolean isNearSessionFacing(EntityHandle2 entity) {
      return hasNearbySessionFacing(entity, 6.0D, 60.0D, true);
   }

   public static double projectedDistance(EntityHandle2 from, EntityHandle2 to) {
      double distance = from.getDistanceToward(to);
      double dx = Math.cos(Math.toRadians((double)(from.getBrightness() + 90.0F))) * distance;
      double dz = Math.sin(Math.toRadians((double)(from.getBrightness() + 90.0F))) * distance;
      return distance3d(from.getTargetX() + dx, 0.0D, from.getMotionY() + dz, to.getTargetX(), 0.0D, to.getMotionY());
   }

   public static boolean hasNearbySession(EntityHandle2 entity, double maxDist, double maxAngle, boolean skipFriends) {
      Iterator iterator = PlayerState.getStats().getEntities().iterator();

      while(iterator.hasNext()) {
         Object elem = iterator.next();
         if (LinkedStrings.sessionClass.isInstance(elem)) {
            SessionHandle session = new SessionHandle(elem);
            // Returns on the first session that passes; order follows the entity list.
            if (!session.equals(entity) && (!skipFriends || !AppController2.instance.getProfile().isFriend(session))) {
               double dist = session.getDistanceToward(entity);
               if (!(dist >= maxDist)) {
                  // Measures the entity's yaw toward each session.
                  double delta = (double)yawDelta(entity, session);
                  if (delta < maxAngle) {
                     return true;
                  }
               }
            }
         }
      }

      return false;
   }

   public static int countNearbySessions(EntityHandle2 entity, int maxDist, boolean skipFriends) {
      int count = 0;
      Iterator iterator = PlayerState.getStats().getEntities().iterator();

      while(iterator.hasNext()) {
         Object elem = iterator.next();
         if (LinkedStrings.sessionClass.isInstance(elem)) {
            SessionHandle session = new SessionHandle(elem);
            // The entity itself is not excluded here, so it counts when it is a session within
            // range. The range check is inclusive.
            if (!skipFriends || !AppController2.instance.getProfile().isFriend(session)) {
               double dist = session.getDistanceToward(entity);
               if (dist <= (double)maxDist) {
                  ++count;
               }
            }
         }
      }

      return count;
   }

   public static int currentMetric(MotionHandle motion) {
      int count = 0;
      // Returns 0 when disabled, and also when no enabled metric matches.
      if (!Config2.enabled) {
         return count;
      } else {
         EntityView view = PlayerState.getSettings().getCurrentView();
         Iterator iterator = CollectionFactory.newCollectionAccessor().collect(view.getNearby()).iterator();

         MetricAccessor metric;
         do {
            Object next;
            while(true) {
               if (!iterator.hasNext()) {
                  return count;
               }

               next = iterator.next();
               metric = new MetricAccessor(next);
               if (metric.getMetric().isEnabled()) {
                  break;
               }
            }
         } while(!motion.getSource().equals(metric.getMetric()) && !motion.getDisplayName().equals(metric.getMetric().getName()));

         // Negative counts are reported as 0.
         count = Math.max(metric.getMetricCount(), 0);
         return count;
      }
   }

   public static void advance() {
      StepController.step();
   }

   public static double distance2d(int x1, int y1, int x2, int y2) {
      double dx = (double)(x1 - x2);
      double dy = (double)(y1 - y2);
      return Math.sqrt(dx * dx + dy * dy);
   }

   public static float yawBetween(double x1, double z1, double x2, double z2) {
      double dx = x2 - x1;
      double dz = z2 - z1;
      // When dz is 0 the division gives infinity, so dx>0 yields -90 and dx<0 yields 90. When dx
      // and dz are both 0 the result is NaN.
      float angle = (float)Math.toDegrees(-Math.atan(dx / dz));
      if (dz < 0.0D && dx < 0.0D) {
         angle = (float)(90.0D + Math.toDegrees(Math.atan(dz / dx)));
      } else if (dz < 0.0D && dx > 0.0D) {
         angle = (float)(-90.0D + Math.toDegrees(Math.atan(dz / dx)));
      }

      return angle;
   }

   public static double clampBetween(double value, double low, double high) {
      // Values equal to low or high come back unchanged, and so does NaN.
      if (value < high && value > low) {
         return value;
      } else if (value > high) {
         return high;
      } else {
         return value < low ? low : value;
      }
   }

   public static IndexKey findBlockIndex(PointHandle box) {
      int minX = MathUtil.floorDouble(box.getPointMag());
      int maxX = MathUtil.floorDouble(box.getPointLen() + 1.0D);
      int minY = MathUtil.floorDouble(box.getPointW());
      int maxY = MathUtil.floorDouble(box.getPointZ() + 1.0D);
      int minZ = MathUtil.floorDouble(box.getPointY());
      int maxZ = MathUtil.floorDouble(box.getPointX() + 1.0D);
      // Same top-down scan as findBlockInBox, but returns an IndexKey instead.
      int y = maxY;

      while(true) {
         if (y <= minY) {
            return null;
         }

         for(int x = minX; x < maxX; ++x) {
            for(int z = minZ; z < maxZ; ++z) {
               if (PlayerState.getStats().getBlock(x, y, z).getState().isSolid()) {
                  return new IndexKey(x, y, z);
               }
            }
         }

         --y;
      }
   }

   public static Vector3 clampToBounds(LayoutNode node, PointHandle box, double padX, double padY, double padZ) {
      double minX = box.getPointMag() + padX;
      double minY = box.getPointW() + padY;
      double minZ = box.getPointY() + padZ;
      double maxX = box.getPointLen() + padX;
      double maxY = box.getPointZ() + padY;
      double maxZ = box.getPointX() + padZ;
      double x = node.getTargetX();
      double y = node.getPosition(0.0F).getY();
      double z = node.getMotionY();
      double clampedX = clampBetween(x, minX, maxX);
      double clampedY = clampBetween(y, minY, maxY);
      double clampedZ = clampBetween(z, minZ, maxZ);
      // A coordinate that was already inside the bounds is moved 0.01 on x and z. y is never
      // nudged.
      if (clampedX == x) {
         clampedX = x + 0.01D;
      }

      if (clampedZ == z) {
         clampedZ = z + 0.01D;
      }

      return new Vector3(clampedX, clampedY, clampedZ);
   }

   public static int countNearbySessions(EntityHandle2 entity, int maxDist) {
      return countNearbySessions(entity, maxDist, true);
   }

   public static boolean isInFrontAt(EntityHandle2 entity, double x, double z, float partial) {
      double dy = 0.0D;
      // Interpolates between the last and current position, e.g. lastX 10, current 12 and partial
      // 0.5 give 11. z is interpolated the same way between getX and getMotionY.
      double dx = x - (entity.getLastX() + (entity.getTargetX() - entity.getLastX()) * (double)partial);
      double dz = z - (entity.getX() + (entity.getMotionY() - entity.getX()) * (double)partial);
      if (dz > 0.0D && dx > 0.0D) {
         dy = Math.toDegrees(-Math.atan(dx / dz));
      } else if (dz > 0.0D && dx < 0.0D) {
         dy = Math.toDegrees(-Math.atan(dx / dz));
      } else if (dz < 0.0D && dx > 0.0D) {
         dy = -90.0D + Math.toDegrees(Math.atan(dz / dx));
      } else if (dz < 0.0D && dx < 0.0D) {
         dy = 90.0D + Math.toDegrees(Math.atan(dz / dx));
      }

      return MathUtil.wrapDegrees((dy - (double)entity.getBrightness()) % 360.0D) < 0.0D;
   }

   public static boolean isPitchBelow(EntityHandle2 from, EntityHandle2 to) {
      double dx = to.getTargetX() - from.getTargetX();
      double dy = to.getZ() - from.getZ() + (double)(to.getHealth() / 2.0F) + 0.2D;
      if (JavaVersion.getMajorVersion() > 13) {
         dy = to.getZ() - 0.3D - from.getZ();
      }

      double dz = to.getMotionY() - from.getMotionY();
      float distance = MathUtil.sqrtAsFloat(dx * dx + dz * dz);
      float pitch = (float)(-(Math.atan2(dy, (double)distance) * 180.0D / Math.PI));
      // Compares the wrapped float directly, so fractions below 0 count, unlike the int-truncating
      // variants.
      return (float)MathUtil.wrapDegrees((double)(from.getSpeed() - pitch)) < 0.0F;
   }

   public static LayoutNode raycastAt(double range, float partial, float x, float z) {
      if (PlayerState.getTimer().getHandle() != null && PlayerState.getStats().getTarget() != null) {
         LayoutNode from = PlayerState.getTimer();
         // Origin and target x and z are all set to the given values before the cast.
         SessionHandle ray = SessionHandle.open(from.getWorld(), PlayerState.getSettings().getSource());
         ray.setOriginX(x);
         ray.setOriginZ(z);
         ray.setTargetX(x);
         ray.setTargetZ(z);
         return raycastBetween(range, partial, from, ray);
      } else {
         return null;
      }
   }

   public static LayoutNode raycast(double range, float partial) {
      // Uses the timer entity both as the origin and as the source of the direction.
      return PlayerState.getTimer().getHandle() != null && PlayerState.getStats().getTarget() != null ? raycastBetween(range, partial, PlayerState.getTimer(), PlayerState.getTimer()) : null;
   }

   public static boolean isWithinYawRange(double fromX, double fromZ, double yaw, double toX, double toZ) {
      double dy = 0.0D;
      double dx = toX - fromX;
      double dz = toZ - fromZ;
      if (dz > 0.0D && dx > 0.0D) {
         dy = Math.toDegrees(-Math.atan(dx / dz));
      } else if (dz > 0.0D && dx < 0.0D) {
         dy = Math.toDegrees(-Math.atan(dx / dz));
      } else if (dz < 0.0D && dx > 0.0D) {
         dy = -90.0D + Math.toDegrees(Math.atan(dz / dx));
      } else if (dz < 0.0D && dx < 0.0D) {
         dy = 90.0D + Math.toDegrees(Math.atan(dz / dx));
      }

      // True only when the truncated wrapped difference is negative, i.e. at least one whole
      // degree to the negative side.
      return (int)MathUtil.wrapDegrees((dy - yaw) % 360.0D) < 0;
   }

   public static int pitchDeltaToPoint(EntityHandle2 entity, double x, double y, double z) {
      double dx = x - entity.getTargetX();
      double dy = y - entity.getZ();
      if (JavaVersion.getMajorVersion() > 13) {
         dy = y - 0.3D - entity.getZ();
      }

      double dz = z - entity.getMotionY();
      float distance = MathUtil.sqrtAsFloat(dx * dx + dz * dz);
      float pitch = (float)(-(Math.atan2(dy, (double)distance) * 180.0D / Math.PI));
      return (int)(float)MathUtil.wrapDegrees((double)(entity.getSpeed() - pitch));
   }

   public static double renderYawDelta(EntityHandle2 entity, double x, double z) {
      double dy = 0.0D;
      double dx = x - entity.getRenderX();
      double dz = z - entity.getRenderY();
      if (dz > 0.0D && dx > 0.0D) {
         dy = Math.toDegrees(-Math.atan(dx / dz));
      } else if (dz > 0.0D && dx < 0.0D) {
         dy = Math.toDegrees(-Math.atan(dx / dz));
      } else if (dz < 0.0D && dx > 0.0D) {
         dy = -90.0D + Math.toDegrees(Math.atan(dz / dx));
      } else if (dz < 0.0D && dx < 0.0D) {
         dy = 90.0D + Math.toDegrees(Math.atan(dz / dx));
      }

      // Same fold into 0..180 as angularDelta, but measured from the render position.
      double delta = Math.abs(dy - (double)entity.getBrightness()) % 360.0D;
      if (delta > 180.0D) {
         delta = 360.0D - delta;
      }

      return delta;
   }

   public static boolean isLayoutTarget(EntityHandle2 entity) {
      // True only when both the layout and the secondary components are present.
      return entity.hasComponent(LinkedStrings.layoutClass) ? entity.hasComponent(LinkedStrings.secondaryClass) : false;
   }

   public static boolean isWithinRange(LayoutNode from, LayoutNode to, double maxDist, double maxYaw, double maxPitch) {
      // Rejects targets in lava, targets with an empty display name, targets beyond maxDist, and
      // targets that are not a child of from.
      if (!to.isInLava() && !to.getDisplayName().equals("") && !(from.getDistanceToward(to) > maxDist) && from.hasChild(to)) {
         // Both angles are measured from to toward from.
         int yaw = yawDelta(to, from);
         int pitch = pitchDeltaTo(to, from);
         return (double)yaw < maxYaw && (double)pitch < maxPitch;
      } else {
         return false;
      }
   }

   public static boolean isWithinRange(LayoutNode from, LayoutNode to, double maxYaw) {
      // Fixes reach at 6.0 and the pitch limit at 360.
      return isWithinRange(from, to, 6.0D, maxYaw, 360.0D);
   }

   public static LayoutNode raycastBetween(double range, float partial, LayoutNode from, LayoutNode to) {
      EntityHandle2 closest = null;
      if (PlayerState.getTimer().getHandle() != null && PlayerState.getStats().getTarget() != null) {
         double maxDist = range;
         double closestDist = range;
         Vec3 start = from.getPosition(0.0F);
         Vec3 dir = to.getMargin(0.0F);
         Vec3 end = start.withComponents(dir.getX() * range, dir.getY() * range, dir.getZ() * range);
         // The search area is from's box stretched along the look vector by range, then grown by 1
         // on each axis.
         List nearby = PlayerState.getStats().findEntities(from, from.getBoundingBox().setPoint(dir.getX() * range, dir.getY() * range, dir.getZ() * range).translatePoint(1.0F, 1.0F, 1.0F));
         double closestT = closestDist;

         for(int i = 0; i < nearby.size(); ++i) {
            EntityHandle2 entity = new EntityHandle2(nearby.get(i));
            if (entity.isOnGround()) {
               // Each candidate box is enlarged by its swing progress plus partial.
               float expand = entity.getSwingProgress() + partial;
               PointHandle box = entity.getBoundingBox().translatePoint(expand, expand, expand);
               RangeHandle result = box.getPointLine(start, end);
               // A box that already contains the start point takes distance 0. Once closestT is 0,
               // any later hit replaces closest, so the last such entity in the list wins.
               if (box.containsPoint2(start)) {
                  if (0.0D < closestT || closestT == 0.0D) {
                     closest = entity;
                     closestT = 0.0D;
                  }
               } else if (result.getHit() != null) {
                  double dist = start.dot(result.getRangeCell());
                  if (dist < closestT || closestT == 0.0D) {
                     // A dead vehicle of from only becomes closest at distance 0 and never lowers
                     // closestT.
                     if (entity.getHandle() == from.getVehicle().getHandle() && !entity.isAlive()) {
                        if (closestT == 0.0D) {
                           closest = entity;
                        }
                     } else {
                        closest = entity;
                        closestT = dist;
                     }
                  }
               }
            }
         }

         // The hit must be closer than range unless the player info has no target, must be allowed
         // by the settings, must be a layout instance, and must not be in lava.
         if (closest != null && (closestT < maxDist || PlayerState.getPlayerInfo().getTarget() == null) && PlayerState.getSettings().isAllowed(closest) && LinkedStrings.layoutClass.isInstance(closest.getHandle())) {
            LayoutNode hit = new LayoutNode(closest.getHandle());
            if (!hit.isInLava()) {
               return hit;
            }
         }
      }

      return null;
   }

   public static double distance3d(double x1, double y1, double z1, double x2, double y2, double z2) {
      double dx = x1 - x2;
      double dy = y1 - y2;
      double dz = z1 - z2;
      // Float precision, as in distanceTo.
      return (double)MathUtil.sqrtAsFloat(dx * dx + dy * dy + dz * dz);
   }

   public static boolean isEmptyStructure(LayoutNode node) {
      // Disabled nodes and nodes without a motion component both give false.
      if (node.isDisabled()) {
         return false;
      } else {
         if (node.hasComponent(LinkedStrings.motionClass)) {
            MotionHandle motion = new MotionHandle(node);
            boolean hasContent = false;
            Iterator iterator = motion.getChild().elements().iterator();

            while(true) {
               while(iterator.hasNext()) {
                  Object element = iterator.next();
                  if (element != null) {
                     // From major version 23, an element counts as content only when its dimension
                     // size is nonzero. Below 23, any non-null element counts.
                     if (JavaVersion.getMajorVersion() >= 23) {
                        ObjectHandle ph = new ObjectHandle(element);
                        if (ph.getDimensions().getSize() != 0) {
                           hasContent = true;
                        }
                     } else {
                        hasContent = true;
                     }
                  }
               }

               return node.getBounds().isValid() && !hasContent;
            }
         } else {
            return false;
         }
      }
   }

   public static boolean isPlainLayout(EntityHandle2 entity) {
      if (entity.hasComponent(LinkedStrings.layoutClass)) {
         // True for a layout with neither the secondary nor the motion component.
         return !isLayoutTarget(entity) && !entity.hasComponent(LinkedStrings.motionClass);
      } else {
         return false;
      }
   }
}
