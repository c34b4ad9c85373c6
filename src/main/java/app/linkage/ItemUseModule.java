package app.linkage;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ItemUseModule extends Module {

	public static Queue<BlockEventListener> pendingActions = new ConcurrentLinkedQueue<>();

	private final Stopwatch2 delayTimer = new Stopwatch2();

	private ModuleConfig binding;
	private boolean started = false;

	private boolean waiting = true;

	private boolean threadStarted = false;

	private int delayTicks = 0;

	private int previousSlot = 0;


	public ItemUseModule() {
		super(Strings.get(6122), 0, 0, Category.DEFAULT, null);
		onEnable();
	}

	public void tick() throws Exception {
		if (binding == null)
			return;

		if (!started) {
			started = true;
			sendUseClick();
			delayTimer.reset();
		}

		if (waiting) {
			if (delayTimer.hasElapsed(delayTicks)) {
				if (binding.getToggleSetting().isEmpty()) {
					delayTicks = RandomUtil
							.randomFromArray(binding.getRangeSetting());
					delayTimer.reset();
					waiting = false;
				} else {
					restoreSlot();
				}
			}
		} else if (binding instanceof TextLabel && !delayTimer.hasElapsed(delayTicks)) {
			VersionedPrefs prefs = PlayerState.getSettings();
			ParentHandle owner = prefs.getOwner();
			if (prefs.isReady() && owner.isReady()) {
				EntityHandle2 parent = prefs.getOwner().getParent();
				if (parent.isSolid() && parent.hasItem(Constants.ITEM)
						|| owner.isAttached()) {
					sendUseClick();
					Thread.sleep(RandomUtil.randomInRange(30, 60));
					restoreSlot();
				}
			}
		} else if (delayTimer.hasElapsed(delayTicks)) {
			sendUseClick();
			Thread.sleep(RandomUtil.randomInRange(30, 60));
			restoreSlot();
		}
	}

	private void restoreSlot() {
		binding = null;
		waiting = true;
		started = false;
		PlayerState.getSettings().getChild().setLimit(previousSlot);
	}

	private void sendUseClick() throws Exception {
		FlagAccessor2 flags = PlayerState.getBlockState().getInventory();
		FlagAccessor2.setFlag(flags.getState(), true);
		FlagAccessor2.setFlag(flags.getState(), false);
		FlagAccessor2.clearFlag(flags.getState());

		if (!AppController2.instance.isValid()) {
			ByteStore.getEmptyBuffer().put(1,
					(byte) 1);

			BlockEventListener action = BlockEventListener
					.create();
			action.setKeyCode(1);
			action.setDown(true);
			pendingActions.add(action);
		}
		Thread.sleep(RandomUtil.randomInRange(10, 100));

		if (!AppController2.instance.isValid()) {
			ByteStore.getEmptyBuffer().put(1,
					(byte) 0);

			BlockEventListener action = BlockEventListener
					.create();
			action.setKeyCode(1);
			action.setDown(false);
			pendingActions.add(action);
		}
	}

	private int findSlotIndex() {
		try {
			for (int i = 0; i < 9; i++) {
				ObjectHandle stack = PlayerState.getSettings()
						.getChild().getStack(i);
				if (stack.getItem() != null
						&& stack.getDimensions().getItem() != null) {
					if (String.valueOf(ComponentHandle
							.handleOf(stack.getDimensions())).equals(binding.getName7())) {
						return i;
					}
					if (stack.getKey()
							.equalsIgnoreCase(binding.getName7())
							|| stack.getDimensions()
									.getLabelFor(stack)
									.equalsIgnoreCase(binding.getName7())) {
						return i;
					}
				}
			}
		} catch (Exception x) {
			return -1;
		}
		return -1;
	}

	@Override
	public void onUpdate(PlayerEvent event) {
		try {
			if (AppController2.instance.isValid()) {
				return;
			}

			while (pendingActions.peek() != null) {
				InfoProvider.createInfo()
						.dispatch(pendingActions.poll());
			}

		} catch (Exception x) {
		}
	}

	@Override
	public void onKey(KeyEvent event) {
		if (binding != null) {
			return;
		}

		if (event.isDown()) {
			return;
		}

		List<ModuleConfig> binds = AppController2.instance.getAudio()
				.getBindings(event.getKey());
		if (binds.isEmpty()) {
			return;
		}

		for (ModuleConfig bind : binds) {
			if (binding == null) {
				activateBinding(bind);
			}
		}
	}

	@Override
	public void onMouse(MouseButtonEvent event) {
		if (event.getButtonState()) {
			// mouse buttons are bound as key codes offset by -100
			List<ModuleConfig> binds = AppController2.instance.getAudio()
					.getBindings(-100 + event.getButton());
			if (binds.isEmpty()) {
				return;
			}

			for (ModuleConfig bind : binds) {
				if (binding == null) {
					activateBinding(bind);
				}
			}
		}
	}

	public void activateBinding(ModuleConfig newBinding) {
		if (!PlayerState.getWorld().isNull()) {
			return;
		}

		if (newBinding.isLegacy()) {
			PlayerState.getSettings().setString(newBinding.getName7());
			return;
		}
		binding = newBinding;

		int slot = findSlotIndex();
		if (slot == -1) {
			binding = null;
			return;
		}

		previousSlot = PlayerState.getSettings().getChild()
				.getLimit();

		delayTicks = RandomUtil.randomFromArray(binding.getScaleSetting());
		waiting = true;
		selectSlot();
	}

	private void selectSlot() {
		PlayerState.getSettings().getChild()
				.setLimit(findSlotIndex());
	}

	@Override
	public void onEnable() {
		setEnabled(true);
		if (!threadStarted) {
			threadStarted = true;
			new PollThread2(this).start();
		}
	}
}
