package app.linkage;

public class SpeedMode extends SubModule<DrivenVehicle> {
	private final DrivenVehicle state;
	private float yaw;
	private int jumpTicks = 0;

	public SpeedMode(Module parent, String langKey) {
		super(parent, langKey);
		this.state = getParent();
	}

	@Override
	public void onEnable() {
		VersionedPrefs player = PlayerState.getSettings();
		if (player.isSprinting()) {
			this.yaw = player.getYaw();
			state.mode = 1;
		}

		jumpTicks = 0;
	}

	@Override
	public void onPostMotion(PlayerMotionEvent motionEvent) {
		if (motionEvent.isPre()) {
			VersionedPrefs player = PlayerState.getSettings();
			if (player.getSize().getX() != 0.0F || player.getSize().getZ() != 0.0F) {
				if (state.travelDistance > 0.0 && state.mode > 0) {
					if (motionEvent.isOnGround()) {
						// Slightly raise the reported position after the first tick on ground
						if (jumpTicks > 0) {
							motionEvent.setY(motionEvent.getY() + 0.005F + 1.0E-4F * Math.random());
						}

						++jumpTicks;
					}
				}
			}
		}
	}

	@Override
	public void onPreMotion(PositionEvent posEvent) {
		if (!posEvent.isPre()) {
			return;
		}

		VersionedPrefs player = PlayerState.getSettings();
		if (player.isRiding()) {
			return;
		}

		if (state.mode < 0) {
			++state.mode;
			state.travelDistance = 0.0D;
			return;
		}

		if (player.getBaseline() == 0.0F && player.getRight() == 0.0F) {
			state.speed = state.computeSpeed();
		}

		boolean boool = player.getBaseline() != 0.0F || player.getRight() != 0.0F;
		double baseSpeed = state.computeSpeed();
		if (player.isCollided()) {
			baseSpeed *= 0.8D;
		} else if (player.isRiding()) {
			baseSpeed *= 0.6D;
		} else if (player.getWorld().getBlock(player.getTargetX(), player.getZ() - 0.1D, player.getMotionY()).getSlipperiness() == 0.98F) {
			baseSpeed *= 2.4D;
		}

		state.speed = baseSpeed;

		if (state.mode == 1 && boool && player.isOnLadder()) {
			state.speed = state.computeSpeed();
			jumpTicks = 0;
		} else if (state.mode == 2 && boool && player.isOnLadder() && player.isInvisible()) {
			double jumpHeight = jumpTicks > 0 ? 0.424F + 1.0E-4F * Math.random() : 0.42F;
			if (player.hasEffect(NodeInfo.source())) {
				jumpHeight += (player.getEffect(NodeInfo.source()).getAmplifier() + 1) * 0.1F;
			}

			posEvent.setY(jumpHeight);
			player.setMotionY(jumpHeight);
			state.speed = baseSpeed * 2.1475D;
			double xFactor = player.getSize().getX();
			double zFactor = player.getSize().getZ();
			float reignedRotationYaw = player.getYaw();
			if (xFactor == 0.0D && zFactor == 0.0D) {
				player.setPosition(player.getTargetX() + 1.0D, player.getZ(), player.getMotionY() + 1.0D);
				player.setPosition(player.getDistanceWalked(), player.getDeltaZ(), player.getDeltaX());
				posEvent.setX(0.0D);
				posEvent.setZ(0.0D);
				if (player.isInvisible()) {
					yaw = reignedRotationYaw;
				}
			} else if (xFactor != 0.0D) {
				if (xFactor < 0.0D) {
					reignedRotationYaw -= 180.0F;
				}

				if (zFactor > 0.0D) {
					reignedRotationYaw += xFactor > 0.0D ? -43.51F : 43.51F;
				} else if (zFactor < 0.0D) {
					reignedRotationYaw += xFactor > 0.0D ? 43.51F : -43.51F;
				}
			} else if (zFactor > 0.0D) {
				reignedRotationYaw += -88.58F;
			} else if (zFactor < 0.0D) {
				reignedRotationYaw += 88.58F;
			}

			float deltaYaw = MathUtil.wrapAngle(-(yaw - reignedRotationYaw));
			float maxYaw = 180.0F;
			if (Math.abs(deltaYaw) >= maxYaw) {
				deltaYaw = MathUtil.clampFloat(deltaYaw, -maxYaw, maxYaw);
			}

			yaw += deltaYaw;
		} else if (state.mode == 3) {
			double friction = 0.825D;
			if (player.hasEffect(NodeInfo.parent())) {
				if (player.getEffect(NodeInfo.parent()).getAmplifier() == 0) {
					friction = 0.8D;
				} else {
					friction = 0.75D;
				}
			}

			double speedLoss = friction * (state.travelDistance - baseSpeed);
			state.speed = state.travelDistance - speedLoss;
		} else {
			PointHandle boundingBox;
			if (JavaVersion.getMajorVersion() == 13) {
				boundingBox = player.getBoundingBox().copyFrom().movePoint(0.0D, player.getMaxHealth(), 0.0D);
			} else {
				boundingBox = player.getBoundingBox().movePoint(0.0D, player.getMaxHealth(), 0.0D);
			}

			if ((PlayerState.getStats().getCollidingBoxes(player, boundingBox).size() > 0 || player.isOnLadder()) && state.mode > 0) {
				state.mode = player.getBaseline() == 0.0F && player.getRight() == 0.0F ? 0 : 1;
			}

			state.speed = state.travelDistance - state.travelDistance / 159.0D;
		}

		state.speed = Math.max(state.speed, baseSpeed);
		if (state.mode > 0) {
			double moveX = player.getSize().getX();
			double moveZ = player.getSize().getZ();
			float reignedRotationYaw2 = player.getYaw();
			if (moveX == 0.0D && moveZ == 0.0D) {
				posEvent.setX(0.0D);
				posEvent.setZ(0.0D);
			} else if (moveX != 0.0D) {
				if (moveZ > 0.0D) {
					reignedRotationYaw2 += (float) (moveX > 0.0D ? -45 : 45);
				} else if (moveZ < 0.0D) {
					reignedRotationYaw2 += (float) (moveX > 0.0D ? 45 : -45);
				}

				if (moveX > 0.0D) {
					moveX = 1.0D;
				} else if (moveX < 0.0D) {
					moveX = 1.0D;
					reignedRotationYaw2 -= 180.0F;
				}
			} else {
				if (moveZ > 0.0D) {
					reignedRotationYaw2 += -90.0F;
				} else if (moveZ < 0.0D) {
					reignedRotationYaw2 -= -90.0F;
				}

				moveX = 1.0D;
			}

			float deltaYaw = MathUtil.wrapAngle(-(yaw - reignedRotationYaw2));
			float maxYawChange = state.movement.getSpeedLimit().floatValue();
			if (Math.abs(deltaYaw) >= maxYawChange) {
				deltaYaw = MathUtil.clampFloat(deltaYaw, -maxYawChange, maxYawChange);
			}

			yaw += deltaYaw;
			double cosYaw = Math.cos(Math.toRadians(yaw + 90.0F));
			double sinYaw = Math.sin(Math.toRadians(yaw + 90.0F));
			posEvent.setX(moveX * state.speed * cosYaw);
			posEvent.setZ(moveX * state.speed * sinYaw);
		}

		if (player.getBaseline() != 0.0F || player.getRight() != 0.0F) {
			++state.mode;
		}

	}
}
