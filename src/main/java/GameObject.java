/*
 * Holds one live scene entity: its position, heading, health, flag bits, animation frames, and the
 * optional path, link and projectile data that its ability bits switch on. Each tick, update saves
 * the old position, counts down the timers, then runs the behaviour methods chosen by the ability
 * bits: linking, AI movement, collision rollback, sliding, aura, projectile flight and area
 * effects. It refreshes the animation last. The current state is a base state overlaid by a timed
 * forced state, and each state's bits are ORed into flags. The static scratch arrays are shared by
 * every instance and overwritten by any method that uses them, so their values never outlive one
 * call. Other entities and the canvas talk to an object through handleCommand, often as commands
 * queued with a delay by MainCanvas.pushCommand.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * 游戏对象实例类，代表场景中的一个实体个体。
 * 每个 GameObject 持有对 SceneDef 的引用，并在此基础上维护
 * 自身独有的运行时状态（位置、朝向、血量、动画进度等）。
 *
 * 能力（Ability）在构造时从 SceneDef 拷贝一份，之后独立修改不影响原定义。
 */
public final class GameObject {

	/**
	 * Shared definition for speeds, radii, state animations and type id. Command 12 can swap it at
	 * run time; it then zeroes lastState so the next updateState reloads the frame set.
	 */
	public SceneDef unitType;
	/**
	 * Starts at -1 until initialize assigns it. It addresses this object in queued commands, and
	 * buildFlankPath uses its parity to pick a detour side.
	 */
	public int unitId = -1;
	/**
	 * Heals are capped at unitType.maxHealth by adjustHealth, but damage may push it below zero;
	 * die uses how far below zero it went to stretch the respawn delay.
	 */
	public short health;
	/**
	 * Bit set holding each state's SceneDef.stateFlags bits while that state is active, plus bits
	 * set directly by commands and behaviours; hasStatus also consults the definition's own bits.
	 */
	public int flags;
	/**
	 * Mode 2 lets updateTargeting run and is required by canAttack. A sliding object reuses its
	 * own mode to remember whether it took control of the player, which handleSpecial sets and
	 * updateSlide clears.
	 */
	public byte mode;

	/** 绘制图层 */
	public byte side;
	/** Weight in the camera's follow average; 0 means the camera ignores this object */
	public byte cameraWeight;

	/**
	 * Starts at 1 so a new object is idle; getState returns it whenever no forced state is active.
	 */
	private int baseState = 1;
	/**
	 * State seen at the end of the previous update. Starting at 0 makes the first updateState see
	 * a change and load a frame set.
	 */
	private int lastState = 0;
	/**
	 * 0 means no forced state; a nonzero value overrides baseState until stateTimer runs out.
	 */
	private int forcedState = 0;
	/**
	 * Milliseconds left on the forced state; update calls setForcedState(0) on the tick it reaches
	 * zero.
	 */
	private int stateTimer = 0;
	/** 死亡时生成的对象类型，-1 表示无 */
	public byte dropType = -1;
	/** 闪烁周期 */
	public int interval = 0;
	/** 闪烁计时 */
	public int tick = 0;
	/** 延迟计时器 */
	public int delay = 0;

	/** 攻击循环计数 */
	public byte cycle = 0;
	/** 基础移动速率 (定点数) */
	public int baseSpeed;
	/**
	 * Per-object copy of the definition's ability bit mask. hasAbility tests bit n, and setAbility
	 * can turn a bit back on only when the definition has it.
	 */
	public int abilities;

	/**
	 * Static scratch buffers shared by all instances: circles are [x, y, radius] and points are
	 * [x, y, z]. Any method may overwrite them, so callers read results right after the call that
	 * fills them.
	 */
	public static int[] circleA = new int[3], circleB = new int[3],
			savedPosition = new int[3], scratchPoint = new int[3],
			deltaPoint = new int[3], tmpPoint = new int[3], tmpDelta = new int[3],
			targetVector = new int[3];
	/**
	 * Static rectangles as [minX, minY, maxX, maxY] in their first four slots; drawing also uses
	 * them to save and restore the clip.
	 */
	public static int[] rectA = new int[5], rectB = new int[5];

	/**
	 * Always stored through setHeading, which normalizes it with GameCanvas.normalizeAngle.
	 */
	public int heading;
	/**
	 * Copied from heading at the end of each update; updateState compares against it to decide
	 * whether to choose the direction frame again.
	 */
	public int lastHeading = Integer.MIN_VALUE;
	/** [x, y, z] */
	public int[] position = new int[3];
	/**
	 * Copied from position at the start of update, so moveTowardTarget can sweep the whole move
	 * made this tick from here to position.
	 */
	public int[] lastPosition = new int[3];
	/** [facingDirection][animFrame] → spriteId */
	public short[][] frames;
	/** 当前显示方向索引 */
	public byte directionIndex;
	/** 当前帧计时 */
	public int frameProgress;
	/** 当前状态帧集总时长 */
	public int frameLength;

	/**
	 * 将位置设为指定数组坐标，并把新位置同步为上一帧位置。
	 */
	public final void syncPosition(int[] pos) {
		// Setting both copies makes the next moveTowardTarget sweep zero length, so a teleport is
		// not checked or rolled back as a move.
		setPositionFromArray(pos);
		GameCanvas.copyVec(lastPosition, position);
	}

	/**
	 * 将逻辑坐标转换到指定空间后取回。
	 * 
	 * @param pos
	 *            输出坐标
	 * @param space
	 *            0=逻辑 [x, y, z], 1/2=屏幕 [x, y]
	 */
	public final void readPosition(int[] pos, int space) {
		// Space 0 copies x, y and z; spaces 1 and 2 write only the projected screen x and y and
		// leave pos[2] alone; any other value leaves pos untouched.
		switch (space) {
		case 0:
			pos[0] = this.position[0];
			pos[1] = this.position[1];
			pos[2] = this.position[2];
			return;
		case 1:
		case 2:
			pos[0] = MainCanvas.projectXOf(this.position);
			pos[1] = MainCanvas.projectYOf(this.position);
			break;
		default:
			break;
		}
	}

	/** 移动单元到指定坐标 */
	public final void setPositionFromArray(int[] v) {
		setPosition(v[0], v[1], v[2]);
		return;
	}

	/** 设置单元位置为指定坐标 */
	public final void setPosition(int x, int y, int height) {
		this.position[0] = x;
		this.position[1] = y;
		this.position[2] = height;
		return;
	}

	/** 使单元朝向数组给出的坐标 */
	public final void facePoint(int[] target) {
		this.faceTo(target[0], target[1]);
		return;
	}

	/** 使单元朝向 (targetX, targetY) 逻辑坐标 */
	public final void faceTo(int targetX, int targetY) {
		// setAngle leaves its result in the static GameCanvas.angle, which must be read right
		// away, before another angle computation replaces it.
		GameCanvas.setAngle(targetX - this.position[0], targetY - this.position[1]);
		setHeading(GameCanvas.angle);
		return;
	}

	/** 设置单元朝向角度 */
	public final void setHeading(int h) {
		this.heading = GameCanvas.normalizeAngle(h);
		return;
	}

	/** 切比雪夫距离 d = max(|x_diff|, |y_diff|) */
	public final int distanceTo(GameObject other) {
		// Ignores height. For example, offsets (3, -7) give 7.
		return Math.max(Math.abs(other.position[0] - this.position[0]),
				Math.abs(other.position[1] - this.position[1]));
	}

	/** 切比雪夫距离 (到一个固定坐标) */
	public final int distanceToPoint(int[] point) {
		return Math.max(Math.abs(point[0] - this.position[0]),
				Math.abs(point[1] - this.position[1]));
	}

	/** 计算两个单元之间的直线距离 */
	public final int straightDistanceTo(GameObject other) {
		// Uses GameCanvas.approxLength on the x and y offsets only, so z plays no part.
		return GameCanvas.approxLength(other.position[0] - this.position[0], other.position[1] - this.position[1]);
	}

	/** 强制刷新状态 */
	public final void refreshState() {
		// A zero dt reloads frames on a state change without moving the animation clock forward.
		this.updateState(0);
		return;
	}

	/** 更新单元状态：切换帧集 + 驱动动画 + 选择方向帧 */
	public final void updateState(int dt) {
		int currentState = this.getState();
		// 状态切换时设置绘制图层
		if (currentState != this.lastState) {
			// States 3 and 29 force drawing layer 1; every other state returns to the definition's
			// default layer.
			switch (currentState) {
			case 3:
			case 29:
				this.side = 1;
				break;
			default:
				this.side = this.unitType.defaultSide;
				break;
			}
		}
		// 状态切换时查找该状态的绑定帧集
		if (currentState != this.lastState) {
			// Linear search of [state, frameSetId, duration] entries in which the first match
			// wins. If no entry matches, the old frames and frameProgress stay as they were.
			int entryCount = this.unitType.stateAnims.length;
			for (int i = 0; i < entryCount; i++) {
				int[] entry = this.unitType.stateAnims[i];
				if (entry[0] == currentState) {
					this.frames = MainCanvas.instance.getAnimationFrames(entry[1]);
					this.frameProgress = 0;
					this.frameLength = entry[2];
					break;
				}
			}
		} else {
			// 驱动动画帧
			switch (SceneDef.animModes[currentState]) {
			case 0: // 循环
				this.frameProgress += dt;
				this.frameProgress = this.frameProgress % this.frameLength;
				break;
			case 1:
				this.frameProgress = this.frameProgress % this.frameLength;
				break;
			case 2:
				this.frameProgress = Math.min(this.frameProgress + dt, this.frameLength - 1);
				break;
			}
		}
		// No frame set has been loaded yet for any state, so there is nothing to choose a
		// direction for.
		if (null == this.frames) {
			return;
		}
		// 根据朝向选择方向帧
		if ((this.heading != this.lastHeading || currentState != this.lastState) && this.frames.length != 0) {
			this.directionIndex = (byte) GameCanvas.directionIndex(this.heading, this.frames.length,
					(this.unitType.drawFlags & 8) != 0);
		}
	}

	/** 指定图层绘制自身精灵 */
	public final void drawSprite(DrawContext ctx, byte layer) {
		// Each layer pass calls this, and the object draws only in the pass that matches its own
		// side.
		if (layer != this.side) {
			return;
		}
		if (null == this.frames) {
			return;
		}
		short[] frame = this.frames[this.directionIndex];
		// Maps elapsed time to a frame index; with 4 frames, frameLength 400 and frameProgress 250
		// the index is 1000 / 400 = 2.
		short sprite = frame[(this.frameProgress * frame.length) / this.frameLength];
		this.readPosition(scratchPoint, 1);
		boolean aboveGround;
		// Negative z means the sprite is lifted. The clip is saved in rectA, narrowed to the
		// sprite's bounds shifted up by z >> 12, and restored after the queued draw.
		if (aboveGround = (this.position[2] < 0)) {
			GameCanvas.saveClip(ctx, rectA);
			GameCanvas.spriteBounds(sprite, scratchPoint[0],
					scratchPoint[1] + (this.position[2] >> 12), rectB);
			GameCanvas.intersectClip(ctx, rectB);
		}
		MainCanvas.instance.queueDraw(ctx, sprite, scratchPoint[0], scratchPoint[1], scratchPoint[1]);
		if (aboveGround) {
			GameCanvas.restoreClip(ctx, rectA);
		}
		return;
	}

	/** 返回指定状态的动画时长，找不到时返回 0 */
	public final int getStateDuration(int state) {
		// Returns 0 when the state has no entry; setForcedState then still gives such a state a 1
		// ms timer.
		int entryCount = this.unitType.stateAnims.length;
		for (int i = 0; i < entryCount; i++) {
			if (state == this.unitType.stateAnims[i][0]) {
				return this.unitType.stateAnims[i][2];
			}
		}
		return 0;
	}

	/** 根据状态获取帧集 ID */
	public final int getStateFrameSet(int state) {
		// Returns -1 when the state has no animation entry.
		int entryCount = this.unitType.stateAnims.length;
		for (int i = 0; i < entryCount; i++) {
			if (state == this.unitType.stateAnims[i][0]) {
				return this.unitType.stateAnims[i][1];
			}
		}
		return -1;
	}

	/**
	 * 检查从上一帧位置到当前位置的移动是否受阻。
	 * 受阻时退回可达点，并在允许滑动时沿 4 个对角方向尝试滑动。
	 *
	 * @return 未受阻时返回 true
	 */
	public final boolean moveTowardTarget(int dt) {
		// 沿 lastPosition→position 方向检查障碍物
		if (this.sweepPath(this.lastPosition, this.position, deltaPoint, -1) <= 0) {
			// The whole move from lastPosition was clear, so position is kept.
			return true;
		}
		// targetVector is the part of the move that could not be made; the object is first pulled
		// back to the last clear point.
		GameCanvas.subVec(targetVector, this.position, deltaPoint);
		this.setPositionFromArray(deltaPoint);
		boolean tryDiagonals = true;
		if (this.unitType.canSlide) {
			// 尝试沿 4 对角方向滑动，取阻力最小的一条
			int bestDist = Integer.MAX_VALUE;
			int numDirs = diagonalOffsets.length;
			// Each diagonal gets the blocked move's dot product with it as its length. Only
			// forward projections are tried, and a diagonal is kept when it goes farther than its
			// full length would leave blocked and farther than any earlier choice. An unblocked
			// diagonal ends the search.
			for (int i = 0; i < numDirs; i++) {
				int projLen = GameCanvas.dot(diagonalOffsets[i], targetVector);
				if (projLen > 0) {
					GameCanvas.scaleVec(tmpPoint, diagonalOffsets[i], projLen);
					GameCanvas.addVec(tmpDelta, deltaPoint, tmpPoint);
					// tmpPoint holds the scaled diagonal until addVec reads it; sweepPath then
					// reuses it for the reachable point, which is copied into position when
					// accepted.
					int resultDist = sweepPath(deltaPoint, tmpDelta, tmpPoint, -1);
					if (resultDist < projLen && resultDist < bestDist) {
						this.setPositionFromArray(tmpPoint);
						bestDist = resultDist;
						if (0 == resultDist) {
							tryDiagonals = false;
							break;
						}
					}
				}
			}
		}
		// The idle switch is skipped only when some diagonal slide was fully clear; a partial
		// slide still counts as blocked.
		if (tryDiagonals) {
			this.updateIdleState();
		}
		// Returns false on any block, even after a successful slide, so callers such as
		// updateSteering treat it as a collision.
		return false;
	}

	/**
	 * 沿直线从 from 向 to 逐点采样，检查障碍。
	 *
	 * @param from
	 *            起点
	 * @param to
	 *            终点
	 * @param result
	 *            输出可达终点
	 * @param mask
	 *            碰撞掩码
	 * @return 0=完全可达，否则=堵住时的剩余距离
	 */
	public final int sweepPath(int[] from, int[] to, int[] result, int mask) {
		// Equal x and y count as clear even when z differs, and result is not written in that
		// case.
		if (from[0] == to[0] && from[1] == to[1]) {
			return 0;
		}
		int totalDist = GameCanvas.approxLength(from[0] - to[0], from[1] - to[1]);
		// Samples are spaced no farther apart than the smaller of the minimum unit radius and the
		// minimum wall thickness.
		int stepSize = Math.min(MainCanvas.instance.minUnitRadius, MainCanvas.instance.minWallThickness);
		// Rounds up: a total of 100 with a step of 30 gives 4 samples.
		int stepCount = (totalDist + stepSize - 1) / stepSize;
		GameCanvas.copyVec(result, from);
		for (int step = 1; step <= stepCount; step++) {
			GameCanvas.lerpVec(scratchPoint, from, to, 0, stepCount, step);
			// canSlide units query in collision mode 1; the mode is reset to 0 right after so
			// other queries see the default.
			SpriteLayer.setCollisionMode(unitType.canSlide?1:0);
			Object obs = MainCanvas.instance.findObjectAt(scratchPoint[0],
					scratchPoint[1], this.unitType.radius, true, true, this, mask, this.unitType.blockMask);
			SpriteLayer.setCollisionMode(0);
			// 穿透特殊图层
			if (null != obs && (obs instanceof SpriteLayer) && 0 != (this.unitType.passLayers & (1 << SpriteLayer.hitLayer))) {
				obs = null;
			}
			if (null != obs) {
				// Remaining distance measured from the last clear sample. With total 100 and 4
				// samples, a hit on sample 3 returns 100 - 2 * 100 / 4 = 50, and a hit on sample 1
				// returns the full 100.
				return totalDist - (step - 1) * totalDist / stepCount;
			}
			// result moves forward only after a sample is clear, so on a block it still holds the
			// previous clear point, or from itself.
			GameCanvas.copyVec(result, scratchPoint);
		}
		return 0;
	}

	/** 受阻后回到待机：有 AI 模式时交给 updateModeTick，否则切换到状态 1。 */
	public final void updateIdleState() {
		// These are the same AI ability bits that make update call updateMode, so objects driven
		// by aiMode react through updateModeTick.
		if (this.hasAbility(7) || hasAbility(8) || hasAbility(10) || hasAbility(12) || hasAbility(18)) {
			this.updateModeTick();
		} else {
			this.setBaseState(1);
		}
		return;
	}

	/** 连线开始时向链接单元发送命令，并按需生成子对象 */
	public final void spawnChild(int dt) {
		// Runs only on the first active tick. The linked spawner's counter is pre-incremented and
		// wrapped by spawnInfo[0], so with spawnInfo[0] equal to 3 the slots go 1, 2, 0, 1 and so
		// on.
		if (1 == this.phase) {
			// 循环递增计数器
			int slot = ++this.linkedUnit.counter % this.linkedUnit.unitType.spawnInfo[0];
			MainCanvas.instance.pushCommand(0, -1, 17, this.linkedUnit.unitId, slot);
			int childTypeId = this.linkedUnit.unitType.spawnInfo[1];
			if (childTypeId >= 0) {
				GameObject child = MainCanvas.instance.createAndPlaceObject(
						childTypeId, false, 0, this.linkedUnit.position);
				// Holding the spawner's delay for the child's current animation length keeps
				// isValidTarget from accepting it again until that delay has run down to 0.
				this.linkedUnit.delay = child.getStateDuration(child.getState());
			}
			// Phase 1000 makes tickLink release the link in this same tick.
			this.phase = 1000;
		}
		return;
	}

	/** 绘制状态描边 */
	public final void drawSpawnerPrompt(DrawContext ctx, int x, int y) {
		// The screen coordinates are unused; drawAt recomputes the position itself.
		drawAt(ctx, 4, true);
	}

	/** 锁定捕获 */
	public final void finishCapture(int dt) {
		if (1 == this.phase) {
			// The linked unit flies toward the canvas target object with this object recorded as
			// its source, so its landing damage skips this object.
			this.linkedUnit.setMoveTarget(MainCanvas.instance.targetObj.position, this);
			// Resetting phase to 0 in the same tick means tickLink sees no 0-to-positive or
			// positive-to-0 change, so neither applyLinkEffect nor releaseLink runs and the link
			// stays ready for another press.
			this.phase = 0;
		}
	}

	/** 跟随移动：将自身位置设置为 linkedUnit 路径上的当前点，朝向跟随。 */
	public final void updateFollow(int dt) {
		if (this.phase > 0) {
			// Progress is measured along the linked unit's path, so this object rides that path
			// and faces along the current segment.
			this.linkedUnit.getPointOnPath(this.progress, this.position);
			this.setHeading(this.linkedUnit.getSegmentHeading(this.progress));
		}
		return;
	}

	/** 推进路径进度：以恒定速率沿 linkedUnit 路径移动 */
	public final void advanceProgress(int dt) {
		if (phase > 0) {
			// At 262144 per 1000 ms, a 16 ms tick adds 4194; reaching pathLength clamps progress
			// and ends the link.
			this.progress += dt * 262144 / 1000;  // 缩放进度计算
			if (this.progress > this.linkedUnit.pathLength) {
				this.progress = this.linkedUnit.pathLength;
				this.phase = 1000;
			}
		}
		return;
	}

	/** 未连线时绘制提示 */
	public final void drawPipePrompt(DrawContext ctx, int x, int y) {
		if (0 == phase) {
			drawAt(ctx, 4, true);
		}
	}

	/** 获取路径最后一个路径点 */
	public final int[] lastWaypoint(GameObject unit) {
		// Requires unit.waypoints to be non-null and non-empty.
		return unit.waypoints[unit.waypoints.length - 1];
	}

	/** 连线开始后让链接单元沿路径往返移动，并结束连线 */
	public final void finishAttack(int dt) {
		if (this.phase > 0) {
			// setAiMode(2) already starts a one-way move; the beginMove(true) call that follows
			// turns looping on, so the unit runs back and forth along its path.
			this.linkedUnit.setAiMode(2);
			this.linkedUnit.beginMove(true);
			this.phase = 1000;
		}
		return;
	}

	/** 未连线时绘制提示 */
	public final void drawCratePrompt(DrawContext ctx, int x, int y) {
		if (0 == phase) {
			drawAt(ctx, 4, true);
		}
	}

	/** 将当前单元位置设置为 linkedUnit 路径上的当前点，并按阶段推进动画 */
	public final void startRetreat(int dt) {
		if (this.phase > 0) {
			this.linkedUnit.getPointOnPath(this.progress, this.position);
			// Progress through the retreat animation follows phase on a 0 to 1000 scale.
			this.frameProgress = this.phase * this.frameLength / 1000;
			this.setBaseState(30);
		}
		return;
	}

	/** 推进路径进度 */
	public final void advanceRecoil(int dt) {
		if (phase > 0) {
			// The rate is 458752 per 1000 ms, so 16 ms adds 7340. The same rate is used in advanceCharge.
			this.progress += dt * 458752 / 1000;  // 缩放进度计算
			if (this.progress > this.linkedUnit.pathLength) {
				this.progress = this.linkedUnit.pathLength;
				this.phase = 1000;
			}
		}
		return;
	}

	/** 未连线时绘制提示 */
	public final void drawJumpPadPrompt(DrawContext ctx, int x, int y) {
		if (0 == phase) {
			drawAt(ctx, 4, true);
		}
	}

	/**
	 * 转向跟随模式：左/右键调整侧向偏移 counter，
	 * 沿 linkedUnit 路径移动并检测碰撞。
	 */
	public final void updateSteering(int dt) {
		// Steering works only while the link is active, not while it is idle at 0 or done at 1000.
		if (this.phase > 0 && this.phase < 1000) {
			// 方向键累积偏移
			if (this.isActionHeld(Canvas.LEFT) || MainCanvas.instance.isKeyHeld(Canvas.KEY_NUM4)) {
				// Sideways offset changes at 262144 per 1000 ms for each held direction; holding
				// both sides cancels out.
				this.counter -= dt * 262144 / 1000;
			}
			if (this.isActionHeld(Canvas.RIGHT) || MainCanvas.instance.isKeyHeld(Canvas.KEY_NUM6)) {
				this.counter += dt * 262144 / 1000;
			}
			// 限制偏移量上限
			this.counter = Math.min(Math.abs(this.counter), 160 * 1024) * GameCanvas.sign(this.counter);
			// 基于当前进度和偏移量计算目标位置
			this.linkedUnit.interpolatePath(this.progress, this.linkedUnit.position, this.counter);
			this.linkedUnit.setHeading(this.linkedUnit.getSegmentHeading(this.progress));
			this.setPositionFromArray(this.linkedUnit.position);
			this.setHeading(this.linkedUnit.heading - 102944);
			// 执行移动，检测碰撞
			if (!this.moveTowardTarget(dt)) {
				this.retreatToBase();
				this.delay = 500;
				this.adjustHealth(-17, true);
				this.setForcedState(29);
			}
			// Triggers 4 and 5 run on every steering tick, after this tick's movement.
			MainCanvas.instance.runTriggers((byte) 4);
			MainCanvas.instance.runTriggers((byte) 5);
		}
	}

	/** 推进进度：超过 linkedUnit 路径长度时结束连线 */
	public final void advanceCharge(int dt) {
		if (this.phase > 0) {
			this.progress += dt * 458752 / 1000;  // 缩放进度计算
			if (this.progress > this.linkedUnit.pathLength) {
				// retreatToBase sets phase to 1000, so tickLink releases the link at the end of
				// this tick.
				this.retreatToBase();
			}
		}
	}

	/** 链接单元没有 128 状态且未连线时绘制提示 */
	public final void drawKartPrompt(DrawContext ctx, int x, int y) {
		// Requires linkedUnit to be non-null; no prompt appears while the linked unit has status
		// 128 or after the run has started.
		if (!linkedUnit.hasStatus(128) && 0 == phase) {
			drawAt(ctx, 4, true);
		}
	}

	/**
	 * 结束连线：给链接单元置 0x100 标志，让其向下方移动，并延迟发送命令。
	 */
	public final void retreatToBase() {
		// Flag 256 on the linked unit makes isValidTarget reject it from now on unless it also has
		// status 1024.
		this.linkedUnit.flags = this.linkedUnit.flags | 256;
		this.progress = this.linkedUnit.pathLength;
		this.phase = 1000;
		this.linkedUnit.setAiMode(2);
		// setAiMode(2) runs first and then setTarget replaces the path with a two-point path
		// 0x140000 further along +y and starts moving again.
		this.linkedUnit.setTarget(this.linkedUnit.position[0], this.linkedUnit.position[1] + 0x140000);
		// Queues command 0 for the linked unit's id after 1000 ms.
		MainCanvas.instance.pushCommand(1000, -1, 0, this.linkedUnit.unitId, 0);
		return;
	}

	/** 按进度从自身位置向抬高的 linkedUnit 位置插值，进入状态 32 */
	public final void updateDash(int dt) {
		if (this.phase > 0) {
			// Lifts the linked unit only for the interpolation, so the path gains height, then
			// sets its z to 0 whatever it was before.
			this.linkedUnit.position[2] = -196608;
			// Squaring progress eases the motion: at progress 500 the point is 250 / 1000 of the
			// way from destination.
			GameCanvas.lerpVec(this.position, this.destination, this.linkedUnit.position, 0, 1000,
					(this.progress * this.progress) / 1000);
			this.linkedUnit.position[2] = 0;
			this.setBaseState(32);
		}
		return;
	}

	/** 推进进度至 1000；未满时 delay 重置为 2000ms；已满且 delay=0 时阶段置为 1000 表示完成 */
	public final void updateWindup(int dt) {
		if (this.phase > 0) {
			// Progress rises by 1.5 per ms, so it reaches 1000 after about 667 ms.
			this.progress += dt * 1500 / 1000;  // 缩放进度计算
			this.progress = Math.min(this.progress, 1000);
			if (1000 == this.progress) {
				if (0 == this.delay) {
					this.phase = 1000;
				}
			} else {
				// While filling, delay is held at 2000 ms; once full, update counts it down, so
				// the link ends about 2 s after progress reaches 1000.
				this.delay = 2000;
			}
		}
	}

	/** 目标获取：搜索附近活跃对象，检查是否在范围内 */
	public final void updateTargeting(int dt) {
		// Objects with status 8 neither move by input nor link.
		if (this.hasStatus(8)) {
			return;
		}
		// 仅在模式 2 下处理
		if (2 == this.mode) {
			// 重新搜索目标
			if (0 == this.phase) {
				// While no link is active, the player walks freely and then looks again for a link
				// target.
				this.moveByInput(dt);
				this.linkedUnit = null;
				Vector activeObjects = MainCanvas.instance.activeObjects;
				int objCount = activeObjects.size();
				// Objects are scanned in activeObjects order and the first valid one wins, so two
				// valid targets in range resolve by list order.
				for (int j = 0; j < objCount; j++) {
					GameObject obj = (GameObject) activeObjects.elementAt(j);
					if (obj != this && this.isValidTarget(obj)) {
						this.linkedUnit = obj;
						break;
					}
				}
			}
			// 处理已锁定的目标
			if (null != this.linkedUnit) {
				// 按关卡与目标类型切换界面（只一次）
				if (!MainCanvas.instance.linkDialogShown) {
					int triggerDialogIndex = -1;
					// Dialog index and target type depend on the current stage; stages without a
					// case never open this dialog.
					switch (MainCanvas.instance.currentStage) {
					case 0:
						if (this.linkedUnit.hasAbility(14)) {
							triggerDialogIndex = 2;
						}
						break;
					case 1:
						if (this.linkedUnit.unitType.typeId == 82) {
							triggerDialogIndex = 9;
						}
						break;
					case 2:
						if (this.linkedUnit.unitType.typeId == 57) {
							triggerDialogIndex = 9;
						}
						break;
					}
					// linkDialogShown is set after the dialog is shown. The check above then skips
					// this block, so the dialog opens at most once while it stays true.
					if (triggerDialogIndex != -1) {
						MainCanvas.instance.switchScreen(0, new Object[]{new Integer(triggerDialogIndex), new Integer(0)});
						MainCanvas.instance.linkDialogShown = true;
					}
				}
				// crateDialogShown works as a one-shot guard in the same way.
				if (!MainCanvas.instance.crateDialogShown && (this.linkedUnit.unitType.typeId == 79 || this.linkedUnit.unitType.typeId == 77)) {
					MainCanvas.instance.switchScreen(0, new Object[]{new Integer(0), new Integer(0)});
					MainCanvas.instance.crateDialogShown = true;
				}
			// Runs every tick while a target is held, including the ticks in which the phase is
			// still 0 and the prompt is shown.
			this.tickLink(dt);
			}
		}
		return;
	}

	/** 按输入方向移动本单元 */
	public final void moveByInput(int dt) {
		// 速度为 0 时不移动
		if (0 == this.unitType.speed) {
			return;
		}
		// 读取输入方向
		int heading = MainCanvas.instance.inputHeading();
		// Integer.MIN_VALUE means no direction is held; with no input, status 128 or a cutscene,
		// the player stands idle in state 1.
		if (Integer.MIN_VALUE == heading || this.hasStatus(128) || MainCanvas.instance.inCutscene()) {
			this.setBaseState(1);
			return;
		}
		this.setHeading(heading);
		// Distance is speed times dt / 1000, for example speed 100000 over 50 ms gives 5000;
		// setPolarVector leaves the offset in the static vecX and vecY read next.
		GameCanvas.setPolarVector(heading, (this.unitType.speed * dt) / 1000);
		this.setPosition(this.position[0] + GameCanvas.vecX, this.position[1] + GameCanvas.vecY,
				this.position[2]);
		this.setBaseState(2);
		return;
	}

	/** 汇总所有目标过滤条件 */
	public final boolean isValidTarget(GameObject unit) {
		// Status 8 always rules a unit out, and status 256 does so unless status 1024 is also
		// present.
		if (unit.hasStatus(8)) {
			return false;
		}
		if (unit.hasStatus(256) && !unit.hasStatus(1024)) {
			return false;
		}
		// 按目标类型走各自的过滤策略
		switch (unit.unitType.typeId) {
		case 42:
			// Type 42 is usable only by a type 41 object. With this radius 10 and the target's
			// radius 6, the distance must be under 26.
			return (41 == this.unitType.typeId) && (this.distanceTo(unit) < 2 * this.unitType.radius
					+ unit.unitType.radius);
		case 76:
		case 77:
		case 79:
			// Either the unit or its last waypoint may be in range; this requires unit.waypoints
			// to be non-null.
			return (this.distanceTo(unit) < 3 * this.unitType.radius + unit.unitType.radius)
					|| (this.distanceToPoint(this.lastWaypoint(unit)) < 3 * this.unitType.radius
							+ unit.unitType.radius);
		case 78:
			return this.distanceTo(unit) < 3 * this.unitType.radius + unit.unitType.radius;
		case 80:
			// Uses the target's own bounds box when it has one, or otherwise its collision shape.
			return unit.overlapsWith(this);
		case 81:
			return (!unit.hasStatus(128))
					&& (this.distanceTo(unit) < 2 * this.unitType.radius + unit.unitType.radius);
		default:
			// 具有能力 14 的单元在空闲且靠近时为有效目标
			if (unit.hasAbility(14)) {
				// A spawner with delay still running cannot be linked; spawnChild sets that delay.
				return (0 == unit.delay)
						&& (this.distanceTo(unit) < 2 * this.unitType.radius + unit.unitType.radius);
			}
			return false;
		}
	}

	/** 应用连线起效果 */
	public final void applyLinkEffect() {
		// Runs once, on the tick the phase leaves 0. Cases 42 and 78 fall through to the common
		// tail after the switch; types 76, 77 and 79 play a sound and then fall into default and
		// return before that tail.
		switch (this.linkedUnit.unitType.typeId) {
		case 42:
			this.flags |= 32;
			break;
		case 76:
		case 77:
		case 79:
			GameCanvas.playSound(13);
		default:
			return;
		case 78:
			break;
		case 80:
			// Remembers where this object stood before this tick so releaseLink can put it back
			// beside the linked unit.
			GameCanvas.copyVec(this.destination, this.lastPosition);
			// With ability 2 off, update no longer sweeps and rolls back this object's moves while
			// the link carries it.
			this.setAbility(2, false);
			this.adjustHealth(-20, false);
			return;
		case 81:
			this.counter = 0;
			this.setAbility(2, false);
			this.setBaseState(1);
			// Shifts the view by the screen projection of world offset (0, 327680, 0) for the run;
			// releaseLink sets it back to zero.
			MainCanvas.instance.setOffset(MainCanvas.projectX(0, 327680, 0), MainCanvas.projectY(0, 327680, 0));
			return;
		}
		this.setAbility(2, false);
		// Flag 2 is set for the length of the link; releaseLink clears it for types 42 and 78.
		this.flags |= 2;
		this.setHeading(this.linkedUnit.getPathHeading());
	}

	/** 释放连线效果 */
	public final void releaseLink() {
		// Type 42 clears flag 32 and falls through to the type 78 code, which clears flag 2 and
		// turns ability 2 back on.
		switch (this.linkedUnit.unitType.typeId) {
		case 42:
			this.flags &= ~32;
		case 78:
			this.flags &= ~2;
			this.setAbility(2, true);
			break;
		case 80:
			// Places this object one radius further on the side away from the linked unit along x,
			// starting from the spot saved in applyLinkEffect.
			if (this.linkedUnit.position[0] > this.destination[0]) {
				this.destination[0] -= this.unitType.radius;
			} else {
				this.destination[0] += this.unitType.radius;
			}
			this.setPositionFromArray(this.destination);
			// Turning ability 2 on also syncs lastPosition, so the jump back is not swept as a
			// move.
			this.setAbility(2, true);
			break;
		case 81:
			MainCanvas.instance.setOffset(0, 0);
			this.setAbility(2, true);
			break;
		default:
			break;
		}
		// After release, updateTargeting searches for a target again on the next tick.
		this.phase = 0;
		this.progress = 0;
		this.linkedUnit = null;
		return;
	}

	/** 单元连接核心逻辑：根据单元类型分发到各阶段，并在阶段终结时释放连线。 */
	public final void tickLink(int dt) {
		int prevPhase = this.phase;
		// A finished link is not advanced again; only its release below runs.
		if (1000 != this.phase) {
			this.updateLinkPhase(dt);
			// Clamps any phase set by a handler to the 0 to 1000 range.
			this.phase = Math.max(0, Math.min(1000, this.phase));
			// Effects start only on the change from idle to active.
			if (this.phase > 0 && prevPhase == 0) {
				this.applyLinkEffect();
			}
		}
		if (null == this.linkedUnit) {
			return;
		}
		// These types also place this object every tick; the others only advance phase and
		// progress.
		switch (this.linkedUnit.unitType.typeId) {
		case 42:
			this.updateFollow(dt);
			break;
		case 78:
			this.startRetreat(dt);
			break;
		case 80:
			this.updateDash(dt);
			break;
		case 81:
			this.updateSteering(dt);
			break;
		default:
			break;
		}
		// Releases when the link finishes or when a handler drops an active phase back to 0.
		if (this.phase == 1000 || (this.phase == 0 && prevPhase > 0)) {
			this.releaseLink();
		}
	}

	/** 单位连线时的阶段处理 */
	public final void updateLinkPhase(int dt) {
		if (0 == this.phase) {
			// Java precedence makes this (fire pressed outside a cutscene) or (linked unit has
			// status 16), so status 16 starts the link with no key press.
			if (this.isActionPressed(Canvas.FIRE) && !MainCanvas.instance.inCutscene() || this.linkedUnit.hasStatus(16)) {
				// Clears the keys so the same fire press is not read again.
				MainCanvas.instance.clearKeys();
				this.phase = 1;
				this.progress = 0;
			}
		}
		// The handler runs even while phase is 0; each one checks phase itself before acting.
		switch (this.linkedUnit.unitType.typeId) {
		case 42:
			this.advanceProgress(dt);
			return;
		case 74:
			this.finishCapture(dt);
			return;
		case 76:
		case 77:
		case 79:
			this.finishAttack(dt);
			return;
		case 78:
			this.advanceRecoil(dt);
			return;
		case 80:
			this.updateWindup(dt);
			return;
		case 81:
			this.advanceCharge(dt);
			return;
		default:
			if (this.linkedUnit.hasAbility(14)) {
				this.spawnChild(dt);
			}
			return;
		}
	}

	/** 绘制连线提示 */
	public final void drawLinked(DrawContext ctx, byte layer) {
		// Prompts draw only in layer pass 4 and only while a target is held and not yet finished.
		if (layer != 4) {
			return;
		}
		if (null == this.linkedUnit) {
			return;
		}
		if (1000 == this.phase) {
			return;
		}
		this.readPosition(tmpPoint, 1);
		int screenX = tmpPoint[0];
		int screenY = tmpPoint[1];
		switch (this.linkedUnit.unitType.typeId) {
		case 42:
			this.drawPipePrompt(ctx, screenX, screenY);
			return;
		case 76:
		case 77:
		case 79:
			this.drawCratePrompt(ctx, screenX, screenY);
			return;
		case 78:
			this.drawJumpPadPrompt(ctx, screenX, screenY);
			return;
		case 80:
			// Type 80 has no prompt.
			return;
		case 81:
			this.drawKartPrompt(ctx, screenX, screenY);
			return;
		default:
			if (this.linkedUnit.hasAbility(14)) {
				this.drawSpawnerPrompt(ctx, screenX, screenY);
			}
			return;
		}
	}

	/** 在单元屏幕位置右侧绘制按钮图标 */
	public final void drawAt(DrawContext ctx, int column, boolean blinking) {
		this.readPosition(tmpPoint, 1);
		int screenX = tmpPoint[0] + 20;
		int screenY = tmpPoint[1];
		// The image argument works out to 1 when blinking and blinkPhase is on, 0 when blinking
		// and it is off, and 2 when not blinking.
		boolean blink = blinking ? MainCanvas.instance.blinkPhase() : blinking;
		MainCanvas.instance.drawButtonImage(ctx, screenX, screenY, column, blink ? 1 : (blinking ? 0 : 2));
	}

	/** 处理单元效果指令 */
	public final boolean handleCommand(int command, int param, int value) {
		// Every command returns true, handled or not. Commands not listed here reach handleSpecial
		// only when ability 9 is present.
		switch (command) {
		case 4:
			// param is a percentage of maxHealth. For example, maxHealth 200 and param −25 gives
			// −50. A reaction state is used only when value is nonzero.
			this.adjustHealth((this.unitType.maxHealth * param) / 100, 0 != value);
			return true;
		case 5:
			this.flags = this.flags | param;
			return true;
		case 6:
			this.flags = this.flags & ~param;
			return true;
		case 7:
			// A unit with status 8 ignores state commands.
			if (this.hasStatus(8)) {
				return true;
			}
			if (0 == value) {
				this.setBaseState(param);
			} else {
				this.setForcedState(param);
			}
			// Refreshes at once so the new state's frames are loaded before the next draw.
			this.updateState(0);
			return true;
		case 2:
			// Sets the blink period used by draw; zero turns blinking off and tick restarts at 0.
			this.interval = param;
			this.tick = 0;
			return true;
		case 9:
			this.setHeading(param);
			return true;
		case 8:
			this.dispatchMode(2, param, value);
			return true;
		case 17:
			this.setSpeedPercent(param);
			return true;
		case 12: {
			// 更换单元定义
			SceneDef def = MainCanvas.instance.getSceneDef(param);
			if (null != def) {
				this.unitType = def;
				this.lastState = 0;
			}
			this.updateState(0);
			return true;
		}
		case 13:
			this.mode = (byte) param;
			if (value > 0) {
				MainCanvas.instance.recenterCamera();
			}
			return true;
		case 14:
			// The tile column and row are converted to world x and y with z 0; triggers 5 and 4
			// run for the new spot.
			this.position[0] = MainCanvas.tileToX(param, value);
			this.position[1] = MainCanvas.tileToY(param, value);
			this.position[2] = 0;
			MainCanvas.instance.runTriggers((byte) 5);
			MainCanvas.instance.runTriggers((byte) 4);
			// Syncing lastPosition stops the next sweep from rolling the teleport back.
			GameCanvas.copyVec(this.lastPosition, this.position);
			MainCanvas.instance.recenterCamera();
			return true;
		case 15:
			this.respawn();
			return true;
		case 16:
			if (param != 0) {
				// Flag 0x200 pairs with a 100 ms blink; turning it off also stops blinking.
				this.flags |= 0x200;
				this.interval = 100;
			} else {
				this.flags &= ~0x200;
				this.interval = 0;
			}
			this.tick = 0;
			return true;
		case 18:
			if (param != 0) {
				// Flag 0x80 is the freeze flag; a frozen unit is put into idle state 1 unless it
				// has status 8.
				this.flags |= 0x80;
				if (!this.hasStatus(8)) {
					this.setBaseState(1);
					this.updateState(0);
				}
			} else {
				this.flags &= ~0x80;
			}
			return true;
		}
		if (this.hasAbility(9)) {
			// Slider objects handle their own command types here.
			this.handleSpecial(command, param, value);
		}
		return true;
	}

	/** 读取路径数据：先读取路径点数,再读取各路径点坐标 */
	public final void readPath(DataInputStream stream) throws IOException {
		// The first byte is the count of stored waypoints. Slot 0 is this object's current
		// position, so the array has one more entry than the count.
		this.waypoints = new int[stream.readByte() + 1][5];
		// 初始化第一个点为当前位置
		int[] firstPoint = this.waypoints[0];
		firstPoint[3] = 1;
		firstPoint[0] = this.position[0];
		firstPoint[1] = this.position[1];
		firstPoint[2] = this.position[2];
		int i = 1;
		int n = this.waypoints.length;
		while (i < n) {
			int[] point = this.waypoints[i];
			// Each stored point is a signed type byte, two signed short tile coordinates and one
			// int that is read and skipped; its z stays 0.
			point[3] = stream.readByte();
			int tileX = stream.readShort();
			int tileY = stream.readShort();
			point[0] = MainCanvas.tileToX(tileX, tileY);
			point[1] = MainCanvas.tileToY(tileX, tileY);
			stream.readInt();
			i++;
		}
		// Stores cumulative lengths and resets travel to the start.
		this.rebuildPathLengths();
		return;
	}

	/** 判断移动是否完成：速度为零或移动已结束时返回 true */
	public final boolean isMoveComplete() {
		// A zero speed or a type 4 stop counts as done.
		if (0 != this.currentSpeed && !this.pathFinished) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 重新计算所有路径点的弧长并更新总路程。
	 *
	 * <p>实现要点：
	 * <ul>
	 *   <li>使用静态临时数组 {@code tmpDelta} 计算方向向量和长度，避免分配；</li>
	 *   <li>将计算出的累计长度回写到每个路径点的第 5 个元素（index 4）中。</li>
	 * </ul>
	 */
	public final void rebuildPathLengths() {
		// 初始化长度和进度
		this.pathLength = 0;
		// Starts travel at the path's beginning and clears any earlier stop; waypoints[0][4] is
		// not written here and stays as it was.
		this.pathPos = 0;
		this.pathFinished = false;
		int i = 1;
		int n = this.waypoints.length;
		while (i < n) {
			// 计算当前段向量
			GameCanvas.segmentVec(tmpDelta, this.waypoints[i], this.waypoints[i - 1]);
			// 取段长度并累加总长度
			int segLen = GameCanvas.vecLength(tmpDelta);
			// Slot 4 of each point is the arc length from the start; for points (0,0), (30,0) and
			// (30,40) the stored lengths would be 30 and 70.
			this.pathLength += segLen;
			// 将累计弧长缓存到路径点数组
			this.waypoints[i][4] = this.pathLength;
			i++;
		}
	}

	/**
	 * 当前移动是否已经到达路径的某个末端。
	 *
	 * @return 若方向为后退且已在起点，或方向为前进且已在终点，则返回 {@code true}
	 */
	public final boolean isAtPathEnd() {
		// Exact equality works because advancePath clamps pathPos into 0 to pathLength.
		if ((this.currentSpeed < 0 && this.pathPos == 0)
				|| (this.currentSpeed > 0 && this.pathPos == this.pathLength)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 在弧长区间 (from, to] 内查找第一个经过的航点。
	 *
	 * @param from
	 *            起始弧长（校正为不小于 0）
	 * @param to
	 *            终止弧长（校正为不大于 pathLength）
	 * @return 找到的航点 {@code int[]}；若未找到或路径无效则返回 {@code null}
	 */
	public final int[] findSegment(int from, int to) {
		// 路径无效则直接返回
		if (null == this.waypoints) {
			return null;
		}
		// 校正区间边界
		int startDist = Math.max(from, 0);
		// Lengths rise along the path, so the scan can stop at the first waypoint past endDist.
		// With lengths 30 and 70, the range 20 to 50 returns the waypoint at 30, and 30 to 50
		// returns null because the range starts after 30.
		int endDist = Math.min(to, this.pathLength);
		int i = 1;
		int n = this.waypoints.length;
		while (i < n) {
			// 查找落在区间内的航点
			if (startDist < this.waypoints[i][4] && endDist >= this.waypoints[i][4]) {
				return this.waypoints[i];
			}
			// 尚未到达当前航点则不继续
			if (endDist < this.waypoints[i][4]) {
				return null;
			}
			i++;
		}
		return null;
	}

	/**
	 * 获取沿路径给定弧长位置的世界坐标（不带侧向偏移）。
	 *
	 * @param progress
	 *            路径弧长进度（0 表示起点，pathLength 表示终点）
	 * @param out
	 *            输出世界坐标数组 {@code [x,y,z]}
	 */
	public final void getPointOnPath(int progress, int[] out) {
		this.interpolatePath(progress, out, 0);
		return;
	}

	/**
	 * 沿路径按弧长插值得到世界坐标，并可选叠加侧向偏移。
	 *
	 * <ul>
	 *   <li>在当前段内对各分量做线性插值，得到沿直线的投影位置；</li>
	 *   <li>存在侧向偏移时，沿段的垂直方向加上偏移；</li>
	 *   <li>全程使用静态数组与定点运算，避免分配。</li>
	 * </ul>
	 *
	 * @param progress
	 *            路径弧长进度（0 表示起点，pathLength 表示终点）
	 * @param out
	 *            输出世界坐标数组 {@code [x,y,z]}
	 * @param bend
	 *            侧向偏移量（定点数），0 表示不偏移
	 */
	public final void interpolatePath(int progress, int[] out, int bend) {
		int i = 1;
		int n = this.waypoints.length;
		while (i < n) {
			// 找到包含 progress 的段并就地构造坐标
			if (progress <= this.waypoints[i][4]) {
				int[] prev = this.waypoints[i - 1];
				int[] next = this.waypoints[i];
				// 沿直线按长度比例线性插值
				GameCanvas.lerpVec(out, prev, next,
						this.waypoints[i - 1][4],
						this.waypoints[i][4], progress);
				// 需要侧向偏移时，沿段的垂直方向累加偏移
				if (bend != 0) {
					// The offset is the segment's perpendicular scaled by bend divided by its own
					// length, so its sign picks the side.
					GameCanvas.segmentVec(scratchPoint, prev, next);
					GameCanvas.perpendicular(deltaPoint, scratchPoint);
					GameCanvas.scaleVec(deltaPoint, deltaPoint,
							GameCanvas.fixedDiv(bend, GameCanvas.sqrt(GameCanvas.lengthSquared(deltaPoint))));
					GameCanvas.addVec(out, out, deltaPoint);
				}
				// 找到目标段后提前返回，无需继续遍历
				return;
			}
			i++;
		}
		return;
	}

	/** 获取从路径起点指向终点的朝向 */
	public final int getPathHeading() {
		// Direction of the straight line from the first to the last waypoint, ignoring any
		// waypoints in between.
		GameCanvas.segmentVec(tmpPoint, this.waypoints[this.waypoints.length - 1], this.waypoints[0]);
		return GameCanvas.angleOf(tmpPoint);
	}

	/** 根据沿路径的弧长获取所在路径段的朝向 */
	public final int getSegmentHeading(int progress) {
		int i = 1;
		int n = this.waypoints.length;
		while (i < n) {
			if (progress <= this.waypoints[i][4]) {
				GameCanvas.segmentVec(tmpPoint, this.waypoints[i], this.waypoints[i - 1]);
				return GameCanvas.angleOf(tmpPoint);
			}
			i++;
		}
		// Progress past the path's end, or a single-point path, gives Integer.MIN_VALUE, which
		// callers pass to setHeading as it is.
		return Integer.MIN_VALUE;
	}

	/**
	 * 沿路径前进 dt 毫秒，并处理特殊航点、障碍碰撞与终点停止。
	 *
	 * @param dt
	 *            本次更新的时间增量（毫秒）
	 * @return 若已到达路径端点，返回 {@code true}；否则返回 {@code false}
	 */
	public final boolean advancePath(int dt) {
		// 已完成移动：速度为零或已停止时直接返回
		if (this.isMoveComplete()) {
			// A stopped or finished path returns false here, not true.
			return false;
		}
		// Signed step: a negative currentSpeed moves pathPos backward.
		int nextPos = this.pathPos + (this.currentSpeed * dt) / 1000;
		// 经过航点时按航点类型处理：2 为环形，4 为停止
		int[] segment = this.findSegment(this.pathPos, nextPos);
		// Each waypoint crossed is handled in order. Types other than 2 and 4 just let the search
		// go on from that waypoint's length.
		while (null != segment && !this.pathFinished) {
			switch (segment[3]) {
			case 2:
				// Wraps past the end: with pathLength 100 and nextPos 130 the step ends at 30. The
				// next search then starts from that waypoint's length, which is past 30, so the
				// loop stops.
				nextPos %= this.pathLength; // 环形，取模回到起点
				break;
			case 4:
				// A type 4 waypoint sets pathFinished, which ends the loop and makes
				// isMoveComplete true from then on.
				// The step ends at the stop waypoint, so the unit is placed there too.
				nextPos = this.pathPos = segment[4]; // 停在该航点
				this.pathFinished = true;
				break;
			}
			segment = this.findSegment(segment[4], nextPos);
		}
		// A step past either end stops at that end, where the path has a point.
		nextPos = Math.max(0, Math.min(this.pathLength, nextPos));
		// 临时将 position 设为预测位置
		GameCanvas.copyVec(savedPosition, this.position);
		// Moves to the proposed point first, so the overlap query below tests the position being
		// entered.
		this.getPointOnPath(nextPos, this.position);
		// 若设置了路径阻挡掩码，检测该位置是否与其他对象重叠
		Object obstacle = null;
		if (0 != this.unitType.pathBlockMask) {
			obstacle = MainCanvas.instance.findOverlapping(this, this.unitType.pathBlockMask, 0);
		}
		// 无障碍则更新 pathPos，有则还原 position
		if (null == obstacle) {
			// When blocked, pathPos is left unchanged and the old position restored, so the object
			// waits in place until the way is clear.
			this.pathPos = Math.max(0, Math.min(this.pathLength, nextPos));
		} else {
			GameCanvas.copyVec(this.position, savedPosition);
		}
		return this.isAtPathEnd();
	}

	/**
	 * 沿第一段路径线性扫描寻找障碍物阻挡位置。
	 *
	 * @return 遇到障碍处的弧长；若无阻挡则返回 pathLength
	 */
	public final int findStopDistance() {
		// Stopped or already at its end, the object reports no obstacle.
		if (0 == this.currentSpeed) {
			return this.pathLength;
		}
		if (this.isAtPathEnd()) {
			return this.pathLength;
		}
		int stepSize = Math.min(MainCanvas.instance.minUnitRadius, MainCanvas.instance.minWallThickness);
		int stepCount = (this.pathLength + stepSize - 1) / stepSize;
		int step = 1;
		while (step <= stepCount) {
			// Samples the first segment, from waypoint 0 to waypoint 1, in stepCount equal steps;
			// the query uses block mask 2.
			GameCanvas.lerpVec(targetVector, this.waypoints[0], this.waypoints[1], 0, stepCount, step);
			Object obstacle = MainCanvas.instance.findObjectAt(targetVector[0], targetVector[1],
					unitType.radius, true, true, this, -1, 2);
			if (null != obstacle) {
				// Returns the arc length of the blocked sample: pathLength 100 with 4 steps
				// blocked at step 2 gives 50.
				return GameCanvas.lerp(0, this.pathLength, 0, stepCount, step);
			}
			step++;
		}
		return this.pathLength;
	}

	/** 反转路径点顺序 */
	public final void reversePath() {
		if (null == this.waypoints) {
			return;
		}
		// A one-point path is the same in either direction.
		if (1 == this.waypoints.length) {
			return;
		}
		int front = 0;
		int n = this.waypoints.length / 2;
		while (front < n) {
			int back = this.waypoints.length - 1 - front;
			int k = 0;
			// All five fields are swapped, including the old cumulative lengths and the waypoint
			// types, so a type 4 stop stays with its point.
			int fields = 5;
			while (k < fields) {
				// 交换两个对应 waypoint 的第 k 个字段
				int tmp = this.waypoints[front][k];
				this.waypoints[front][k] = this.waypoints[back][k];
				this.waypoints[back][k] = tmp;
				k++;
			}
			front++;
		}
		// The new first point must read 0 before the lengths are rebuilt; rebuildPathLengths also
		// resets pathPos to 0 and clears pathFinished.
		this.waypoints[0][4] = 0;
		this.rebuildPathLengths();
		return;
	}

	/** 读取单位所占区域，矩型框 */
	public final void readBounds(DataInputStream stream) throws IOException {
		// Read as minX, minY, maxX, maxY; overlapsWith uses only the width and height.
		this.bounds = new int[4];
		this.bounds[0] = stream.readInt();
		this.bounds[1] = stream.readInt();
		this.bounds[2] = stream.readInt();
		this.bounds[3] = stream.readInt();
	}

	/** 将本单元的边界与对方单元做重叠检测 */
	public final boolean overlapsWith(GameObject other) {
		if (null != this.bounds) {
			int halfW = (this.bounds[2] - this.bounds[0]) / 2;
			int halfH = (this.bounds[3] - this.bounds[1]) / 2;
			// The box is centred on the current position; only its size comes from bounds. For
			// example, bounds [0, 0, 40, 20] gives half sizes 20 and 10. A missing unit never
			// overlaps, as in collidesWith.
			return null != other && other.collidesWithRect(this.position[0], this.position[1], halfW, halfH);
		} else {
			return this.collidesWith(other);
		}
	}

	/** 设置 AI 模式，并按对应模式执行初始化操作 */
	public final void setAiMode(int mode) {
		// Mode 2 starts moving along the current waypoints and mode 5 restarts the chase. Modes 1,
		// 3 and 4 only store the value, and updateMode does the work each tick.
		this.aiMode = mode;
		// 按 AI 模式执行初始化
		switch (this.aiMode) {
		case 2:
			this.startMove();
			return;
		case 3:
			return;
		case 4:
			return;
		case 5:
			this.resetCounter();
			break;
		default:
			break;
		}
	}

	/** 带坐标参数的 AI 模式设置 */
	public final void dispatchMode(int mode, int column, int row) {
		this.aiMode = mode;
		// 按 AI 模式执行带坐标的初始化
		switch (this.aiMode) {
		// For mode 2, column and row are tile coordinates turned into a fresh path target; other
		// modes ignore them.
		case 2:
			// 计算目标世界坐标并作为导航目标
			int targetX = MainCanvas.tileToX(column, row);
			int targetY = MainCanvas.tileToY(column, row);
			this.setTarget(targetX, targetY);
			return;
		default:
			this.setAiMode(mode);
			return;
		}
	}

	/** 每帧执行 AI 行为更新：先处理下落，再检查状态标志，最后按模式分发 */
	public final void updateMode(int dt) {
		// A falling type 39 unit does nothing else until it lands.
		if (39 == this.unitType.typeId && this.advanceFall(dt)) {
			return;
		}
		// Status 8 or 128 suspends every AI mode.
		if (this.hasStatus(8) || this.hasStatus(128)) {
			return;
		}
		switch (this.aiMode) {
		case 2:
			// 沿导航路径前进
			this.followPath(dt);
			return;
		case 3:
			// 追踪玩家单元
			this.pursueTarget(dt);
			return;
		case 4:
			// 检查攻击冷却并尝试攻击
			this.attemptAttack(dt);
			return;
		case 5:
			// 分阶段追击
			this.updateChase(dt);
			break;
		default:
			break;
		}
	}

	/** 移动受阻时根据 AI 模式执行转换 */
	public final void updateModeTick() {
		// Called when a move was blocked: path walkers and shooters go idle, pursuers wait, and
		// chasers jump to cooldown.
		switch (this.aiMode) {
		case 2:
			this.setBaseState(1);
			return;
		case 3:
			this.waitIdle();
			return;
		case 4:
			this.setBaseState(1);
			return;
		case 5:
			this.enterCooldown();
			break;
		default:
			break;
		}
	}

	/** 判断目标是否可以攻击：非空、非震动、模式为 2 且不处于排除类型与状态 */
	public static final boolean canAttack(GameObject unit) {
		if (null == unit) {
			return false;
		}
		// Nothing can be attacked during a cutscene.
		if (MainCanvas.instance.inCutscene()) {
			return false;
		}
		// The target must be in mode 2, not of type 1 or 41, and without status 8, 512 or 128.
		if (2 == unit.mode && 1 != unit.unitType.typeId && 41 != unit.unitType.typeId
				&& !unit.hasStatus(8) && !unit.hasStatus(512) && !unit.hasStatus(128)) {
			return true;
		}
		return false;
	}

	/** 启动通路移动 */
	public final void startMove() {
		this.beginMove(false);
	}

	/** 启动导航：loop 为 true 时到达终点后反转路径 */
	public final void beginMove(boolean loop) {
		// Speed starts again from baseSpeed, which setSpeedPercent may have scaled.
		this.currentSpeed = this.baseSpeed;
		this.looping = loop;
		this.setBaseState(2);
	}

	/** 设置目标位置（转发为 buildPath 并自动启动行进）。 */
	public final void setTarget(int tx, int ty) {
		// Always a one-way two-point path, which also starts the move.
		this.buildPath(tx, ty, false);
	}

	/** 建立起点→终点的 2 点路径，或起点→终点→起点的 3 点路径。 */
	public final void buildPath(int tx, int ty, boolean cyclic) {
		// z is set to 0 on every point. In the cyclic form the middle point is a type 4 stop, so
		// travel halts at the target.
		this.waypoints = new int[cyclic ? 3 : 2][5];
		// 起点：当前单元世界坐标
		this.waypoints[0][0] = this.position[0];
		this.waypoints[0][1] = this.position[1];
		this.waypoints[0][2] = 0;
		this.waypoints[0][3] = 1;
		// 终点：目标坐标
		this.waypoints[1][0] = tx;
		this.waypoints[1][1] = ty;
		this.waypoints[1][2] = 0;
		this.waypoints[1][3] = cyclic ? 4 : 1;
		// 若启用循环，将起点复制为第三个路径点
		if (cyclic) {
			System.arraycopy(this.waypoints[0], 0, this.waypoints[2], 0,
					this.waypoints[0].length);
		}
		this.rebuildPathLengths();
		// Faces along the first segment before moving.
		this.setHeading(this.getSegmentHeading(0));
		this.startMove();
		return;
	}

	/** 跟随路径移动 */
	public final void followPath(int dt) {
		// With no path the object just idles.
		if (null == this.waypoints) {
			this.setBaseState(1);
			return;
		}
		boolean finished = this.advancePath(dt);
		if (finished) {
			// 到达端点：按需发送命令；循环时反转路径，否则清空路径
			if (this.unitType.autoPath) {
				MainCanvas.instance.pushCommand(0, -1, 0, this.unitId, 0);
			}
			this.setBaseState(1);
			// aiMode 0 stops updateMode from calling followPath until a new mode is set. A looping
			// path is reversed ready for the return trip; otherwise it is dropped.
			this.aiMode = 0;
			if (this.looping) {
				this.reversePath();
			} else {
				this.waypoints = null;
			}
		} else {
			// 朝向当前路径段
			this.setHeading(this.getSegmentHeading(this.pathPos));
			// Idle when stopped at a type 4 waypoint, walking otherwise.
			this.setBaseState(this.isMoveComplete() ? 1 : 2);
		}
	}

	/** 朝玩家规划路径：直线受阻时绕开一个侧向偏移点 */
	public final void buildFlankPath(int dt) {
		// 1. 构建朝向玩家的直线路径
		GameObject targetPlayer = MainCanvas.instance.playerObj;
		// setTarget rebuilds the path from the current position every tick and resets pathPos to
		// 0, so each call moves one step from wherever the object now stands.
		this.setTarget(targetPlayer.position[0], targetPlayer.position[1]);
		// 2. 计算攻击距离和停止距离，判断是否可行
		int attackDist = this.pathLength - 0x13333;
		int stopDist = this.findStopDistance();
		boolean blocked = stopDist < attackDist;
		// Already close enough with a clear line: the object stops and drops the path.
		if (attackDist <= 6553 && !blocked) {
			this.waypoints = null;
			this.setBaseState(1);
		} else if (!blocked) {
			// 3. 无阻挡：截取到攻击距离的短路径
			GameCanvas.lerpVec(this.waypoints[1], this.waypoints[0],
					this.waypoints[1], 0, this.pathLength, attackDist);
			int[] endPoint = this.waypoints[1];
			this.pathLength = attackDist;
			endPoint[4] = attackDist;
		} else {
			// 4. 被阻挡：构建绕行路径（自身→偏移点→玩家）
			this.waypoints = new int[3][5];
			int[] detourPoint = this.waypoints[1];
			int[] endPoint = this.waypoints[2];
			// 初始化各路径点坐标
			this.waypoints[0][3] = 1;
			detourPoint[3] = 1;
			endPoint[3] = 1;
			this.waypoints[0][0] = this.position[0];
			this.waypoints[0][1] = this.position[1];
			this.waypoints[0][2] = this.position[2];
			this.waypoints[2][0] = targetPlayer.position[0];
			this.waypoints[2][1] = targetPlayer.position[1];
			this.waypoints[2][2] = this.position[2];
			// 终点缩短到攻击距离，中间点取在阻挡处
			GameCanvas.lerpVec(this.waypoints[2], this.waypoints[0],
					this.waypoints[2], 0, this.pathLength, attackDist);
			GameCanvas.lerpVec(this.waypoints[1], this.waypoints[0],
					this.waypoints[2], 0, attackDist, stopDist);
			// 侧向偏移量
			int sideOffset = GameCanvas.fixedDiv(0x13333, stopDist);
			// 按单元编号奇偶选择偏移方向
			if (0 == this.unitId % 2) {
				sideOffset = -sideOffset;
			}
			// Adds the sideways shift along the perpendicular of the start-to-end direction.
			detourPoint[0] += GameCanvas.fixedMul(endPoint[1] - this.waypoints[0][1], sideOffset);
			detourPoint[1] -= GameCanvas.fixedMul(endPoint[0] - this.waypoints[0][0], sideOffset);
			this.rebuildPathLengths();
			// 5. 再次检查是否阻挡
			stopDist = this.findStopDistance();
			// If the detour is itself blocked within 6553, the object gives up for this tick.
			if (stopDist < 6553) {
				// 过早受阻，停止并清除路径
				this.waypoints = null;
				this.setBaseState(1);
			}
		}
		// 6. 若存在路径，则沿着路径前进一小段
		if (null != this.waypoints) {
			this.advancePath(dt);
			this.setHeading(this.getSegmentHeading(this.pathPos));
		}
		return;
	}

	/** 追踪玩家：目标可攻击、足够近且视线无阻挡时规划路径 */
	public final void pursueTarget(int dt) {
		// States 5 and 8 are left to finish before the pursuer plans again.
		if (5 == this.getState()
				|| 8 == this.getState()) {
			return;
		}
		GameObject targetPlayer = MainCanvas.instance.playerObj;
		// 1. 目标为可攻击状态且距离足够近时
		if (GameObject.canAttack(targetPlayer)) {
			// Only targets within a straight-line distance of 655360 are pursued.
			if (straightDistanceTo(targetPlayer) <= 655360) {
				// 2. 射线检查视线是否被遮挡
				int blocked = sweepPath(this.position, targetPlayer.position, tmpPoint, 0);
				if (0 == blocked) {
					// 3. 进入动态寻路追踪
					this.buildFlankPath(dt);
					return;
				}
			}
		}
		// 4. 否则返回闲置状态
		this.setBaseState(1);
		return;
	}

	/** 切换到状态 1 */
	public final void waitIdle() {
		this.setBaseState(1);
	}

	/** 攻击动作：检查玩家可攻击性、距离和冷却，生成攻击对象 */
	public final void attemptAttack(int dt) {
		GameObject targetPlayer = MainCanvas.instance.playerObj;
		if (!GameObject.canAttack(targetPlayer)) {
			return;
		}
		// delay is the shot cooldown, counted down by update.
		if (0 != this.delay) {
			return;
		}
		if (this.distanceTo(targetPlayer) > this.unitType.attackRange) {
			return;
		}
		// 2. 特殊情况：类型 14 需特定周期攻击
		if (this.unitType.typeId == 14) {
			// Starting from 0, cycle goes 1, 2, 3, 4, 0, 1 and so on. Values 0 and 1 skip the shot
			// but still start the cooldown, so 3 of every 5 ready turns fire.
			this.cycle = (byte) ((this.cycle + 1) % 5);
			if (this.cycle < 2) {
				this.delay = this.unitType.attackCooldown;
				return;
			}
		}
		// 3. 创建攻击对象
		GameObject spawnObj = MainCanvas.instance.createObjectWithArgs(
				this.unitType.projectileType, false, 0, this.position);
		int[] atkTarget = targetVector;
		atkTarget[2] = 0;
		// 4. 计算攻击目标坐标：类型14沿朝向发射，其他直接取目标位置
		if (this.unitType.typeId != 14) {
			// Other types aim at the player's current position; type 14 aims at a point 512 * 1024
			// ahead along its heading without turning.
			targetPlayer.readPosition(atkTarget, 0);
		} else {
			this.readPosition(circleA, 0);
			GameCanvas.vecFromAngle(circleB, this.heading, 512 * 1024);
			GameCanvas.addVec(atkTarget, circleA, circleB);
		}
		if (this.unitType.typeId != 14) {
			this.facePoint(targetPlayer.position);
		}
		this.setBaseState(1);
		// The shooter is idle underneath a timed forced state 8, which lasts for that state's
		// animation length.
		this.setForcedState(8);
		// The projectile copies atkTarget into its own destination, so the shared targetVector may
		// be reused afterwards; passing this as the source keeps the landing blast from hitting
		// the shooter.
		spawnObj.setMoveTarget(atkTarget, this);
		this.delay = this.unitType.attackCooldown;
		return;
	}

	/** 重置追击阶段 */
	public final void resetCounter() {
		this.attackPhase = 0;
	}

	/** 目标追击序列：按阶段执行发现、瞄准、冲刺、冷却 */
	public final void updateChase(int dt) {
		GameObject targetPlayer = MainCanvas.instance.playerObj;
		if (null == targetPlayer) {
			return;
		}
		// Chase phases run 0 (wait for an attackable target in range), 1 (aim), 2 (dash) and 3
		// (cooldown), each counted down by delay.
		switch (this.attackPhase) {
		case 0:
			this.setBaseState(1);
			// 1. 进入攻击范围时检查目标是否可攻击
			if (this.distanceTo(targetPlayer) <= this.unitType.attackRange) {
				if (!GameObject.canAttack(targetPlayer)) {
					return;
				}
				// 2. 设置 1000ms 延迟
				this.delay = 1000;
				// 3. 进入瞄准阶段
				this.attackPhase++;
				return;
			}
			return;
		case 1:
			// A type 41 target cancels the chase in phases 1 and 2.
			if (41 == targetPlayer.unitType.typeId) {
				this.attackPhase = 0;
				return;
			}
			this.setBaseState(1);
			// 1. 朝向目标
			this.facePoint(targetPlayer.position);
			// 2. 延迟结束且视线可达时开始冲刺，冲刺时长按距离与速度计算
			if (0 == this.delay) {
				// The dash starts only when the blocked remainder toward the target is within this
				// object's radius.
				if (this.unitType.radius < sweepPath(this.position, targetPlayer.position, tmpPoint, -1)) {
					return;
				}
				this.attackPhase++;
				// The dash lasts 1500 times the distance divided by speed, in ms: distance 200000
				// at baseSpeed 100000 gives 3000 ms. It keeps the heading set while aiming.
				this.delay = 1500 * straightDistanceTo(targetPlayer) / this.baseSpeed;
				return;
			}
			return;
		case 2:
			// 冲刺
			if (41 == targetPlayer.unitType.typeId) {
				this.attackPhase = 0;
				return;
			}
			this.setBaseState(33);
			// 向朝向方向推进
			GameCanvas.setPolarVector(this.heading, (this.baseSpeed * dt) / 1000);
			this.setPosition(this.position[0] + GameCanvas.vecX,
					this.position[1] + GameCanvas.vecY,
					this.position[2]);
			// 若目标足够靠近，命中目标
			if (this.straightDistanceTo(targetPlayer) < this.unitType.radius
					+ 2 * targetPlayer.unitType.radius) {
				// A target still in forced state 29 from an earlier hit is not hit again, so one
				// dash deals at most one hit per reaction period.
				if (targetPlayer.getState() != 29) {
					// 命中后目标停顿 500ms
					targetPlayer.delay = 500;
					targetPlayer.adjustHealth(-this.unitType.damage, true);
					targetPlayer.setForcedState(29);
					targetPlayer.facePoint(this.position);
				}
			}
			// 冲刺结束后冷却 3000ms
			if (0 == this.delay) {
				this.attackPhase++;
				this.delay = 3000;
				return;
			}
			return;
		case 3:
			// 冷却期
			this.setBaseState(28);
			if (0 == this.delay) {
				this.attackPhase = 0;
			}
			return;
		}
	}

	/** 处于阶段 0~2 时转入阶段 3 并设置 3000ms 延迟 */
	public final void enterCooldown() {
		// Phase 3 is left alone, so a block during cooldown does not restart the timer.
		switch (this.attackPhase) {
		case 0:
		case 1:
		case 2:
			this.attackPhase = 3;
			this.delay = 3000;
			break;
		}
	}

	/** 重置下落动画：仅对类型 39 的单元生效 */
	public final void resetFall() {
		if (39 != this.unitType.typeId) {
			return;
		}
		// The fall starts at −262144. advanceFall raises it by 0x40000 per 1000 ms, so it lands
		// after 1000 ms. At 500 ms it is at −131072.
		this.position[2] = -262144;
		this.fallTime = 0;
	}

	/** 下落动画：z < 0 时逐步回到地面，进行中返回 true */
	public final boolean advanceFall(int dt) {
		// Returns true on every tick while z was below 0, including the one that lands, because
		// the min clamps z to 0.
		if (this.position[2] >= 0) {
			return false;
		} else {
			this.fallTime += dt;
			this.position[2] = -262144 + ((this.fallTime * 0x40000) / 1000);
			this.position[2] = Math.min(this.position[2], 0);
			return true;
		}
	}

	/**
	 * 开合进度推进：按 counter 方向每帧推进 progress，到达 0 或 1000 时停止。
	 *
	 * @param dt
	 *            每帧时间增量（毫秒）
	 */
	public final void updateSlide(int dt) {
		// 无移动方向时直接返回
		if (0 == this.counter) {
			return;
		}
		// counter holds the direction of travel: handleSpecial sets +500 or -500, so progress
		// moves 0.5 per ms and a full travel takes 2000 ms.
		if (this.counter < 0) {
			// 负方向：仍被占用时不动
			if (0 != (this.flags & 2) && this.hasAbility(1)
					&& null != MainCanvas.instance.findOverlapping(this, -1, 0)) {
				return;
			}
			this.flags &= ~2;
		} else if (this.counter > 0) {
			// Flag 2 is set while opening or open and cleared once closing begins.
			this.flags |= 2;
		}
		this.progress += (this.counter * dt) / 1000;
		GameObject targetPlayer = MainCanvas.instance.playerObj;
		// 类型 62：按进度抬高玩家
		if (this.unitType.typeId == 62) {
			if (this.progress > 0x1F4) {
				int lift = 2 * this.progress - 0x3E8;
				// Past 500 the player is lifted. For example, progress 750 gives lift 500 and z
				// −(30 × 4096) = −122880. At most it reaches −245760.
				targetPlayer.position[2] = -((lift * 0x3C) / 1000 * 4096);
				targetPlayer.setBaseState(32);
			} else {
				targetPlayer.setBaseState(1);
			}
		}
		// 进度归边，避免越界
		if (this.progress <= 0 || this.progress >= 1000) {
			// Reaching either end clamps progress and stops the motion.
			this.progress = Math.min(1000, Math.max(0, this.progress));
			this.counter = 0;
			// 恢复保存的玩家模式与能力
			if (this.mode > 0) {
				// A slider that took control hands back the saved player mode and ability 3, then
				// queues command 200 for itself at once.
				targetPlayer.mode = savedMode;
				targetPlayer.setAbility(3, savedControl);
				MainCanvas.instance.pushCommand(0, -1, 200, this.unitId, this.unitId);
			}
			this.mode = 0;
		}
	}

	/** 绘制两片精灵按进度向两侧分开的效果 */
	public final void drawCharge(DrawContext ctx, byte layer) {
		// Drawn only in layer pass 1, and not at all when fully open.
		if (layer != 1) {
			return;
		}
		if (1000 == this.progress) {
			return;
		}
		int[] chargeParams = this.unitType.chargeInfo;
		// 1. 取帧集
		final short[][] chargeFrames = MainCanvas.instance.getAnimationFrames(chargeParams[2]);
		int offsetY;
		int offsetX = offsetY = 0;
		this.readPosition(scratchPoint, 1);
		if (0 != this.progress) {
			// chargeInfo[0] and [1] are the world offset at full travel, scaled by progress / 1000
			// and then projected to screen.
			deltaPoint[0] = (chargeParams[0] * this.progress) / 1000;
			deltaPoint[1] = (chargeParams[1] * this.progress) / 1000;
			deltaPoint[2] = 0;
			offsetX = MainCanvas.projectXOf(deltaPoint);
			offsetY = MainCanvas.projectYOf(deltaPoint);
			// 首次调用：计算两个精灵的合并包围矩形
			if (this.destination[0] == 0) {
				GameCanvas.spriteBounds(chargeFrames[0][0], scratchPoint[0], scratchPoint[1], this.destination);
				GameCanvas.spriteBounds(chargeFrames[0][1], scratchPoint[0], scratchPoint[1], rectA);
				GameCanvas.unionRect(this.destination, rectA);
			}
			// rectA held the second sprite's bounds until now; saveClip reuses it to hold the
			// saved clip for restoreClip.
			GameCanvas.saveClip(ctx, rectA);
			GameCanvas.intersectClip(ctx, this.destination);
		}
		GameCanvas.drawImage(ctx, chargeFrames[0][0], scratchPoint[0] + offsetX, scratchPoint[1] + offsetY);
		// 第二个精灵向相反方向偏移
		GameCanvas.drawImage(ctx, chargeFrames[0][1], scratchPoint[0] - offsetX, scratchPoint[1] - offsetY);
		if (0 != this.progress) {
			// 恢复裁剪
			GameCanvas.restoreClip(ctx, rectA);
		}
		return;
	}

	/** 处理开合指令：设置开合方向，并可暂时接管玩家的模式与能力 3 */
	public final boolean handleSpecial(int cmdType, int gate, int sourceId) {
		boolean handled;
		switch (cmdType) {
		case 1:
			// 1. 可见时播放音效
			if (MainCanvas.instance.hitTest(this)) {
				GameCanvas.playSound(12);
			}
			// Gate 0 opens and any other value closes.
			this.counter = 0 == gate ? 500 : -500;
			this.mode = (byte) sourceId;
			if (this.mode > 0) {
				GameObject player = MainCanvas.instance.playerObj;
				// savedMode and savedControl are static, so all sliders share one saved copy of
				// the player's settings.
				savedMode = player.mode;
				player.mode = 0;
				savedControl = player.hasAbility(3);
				// Turning off ability 3 stops updateTargeting and drawLinked for the player while
				// the slider has control.
				player.setAbility(3, false);
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	/** 触发区更新：遍历所有对象，判断是否进入作用范围 */
	public final void updateAura(int dt) {
		// 仅在状态 1 时处理
		if (1 != this.getState()) {
			return;
		}
		// With status 1024 the aura is not armed here, but the firing tick, when lastState is 6,
		// still runs.
		if (6 != this.lastState && this.hasStatus(1024)) {
			return;
		}
		// 遍历所有对象检查重叠
		Vector activeObjects = MainCanvas.instance.activeObjects;
		int count = activeObjects.size();
		int i = 0;
		while (i < count) {
			GameObject obj = (GameObject) activeObjects.elementAt(i);
			// 2. 只处理带标志 1 的对象
			if (obj.unitType.hasFlag(1) && this.overlapsWith(obj)) {
				// Forced state 6 makes getState return 6, so the early return above skips the next
				// ticks. When its timer runs out at the top of update, getState is 1 again while
				// lastState is still 6, and that tick deals 33 damage to each overlapping object
				// and explodes.
				if (6 == this.lastState) {
					// 3. 已触发：对重叠对象造成伤害
					obj.adjustHealth(-33, true);
				} else {
					// 4. 进入触发状态
					this.setForcedState(6);
					GameCanvas.playSound(19);
				}
			}
			++i;
		}
		// 5. 已触发时爆炸
		if (6 == this.lastState) {
			// Fires even when nothing overlaps on that tick.
			this.explode(0, 0);
		}
	}

	/** 设置 4000ms 存活计时并关闭能力 2 */
	public final void startLifetime() {
		// Phase counts down in ms in updateMovement, so the projectile ends after 4000 ms at most.
		this.phase = 4000;
		// With ability 2 off, projectile flight is not swept and rolled back by moveTowardTarget;
		// updateMovement does its own sweep.
		this.setAbility(2, false);
	}

	/** 设置单位的移动目标，并记录发射它的来源单位 */
	public final void setMoveTarget(int[] target, GameObject carrier) {
		// 1. 记录目标坐标或使用当前位置
		if (null == target) {
			GameCanvas.copyVec(this.destination, this.position);
		} else {
			GameCanvas.copyVec(this.destination, target);
		}
		// The source is skipped by the landing blast and is flagged during the flight sweep.
		this.sourceUnit = carrier;
		// 2. 重置移动进度
		this.progress = 0;
		// 3. 计算到目标的距离并缓存
		this.counter = GameCanvas.approxLength(this.destination[0] - this.position[0],
				this.destination[1] - this.position[1]);
	}

	/** 抛射物落地：播放音效，进入状态 6 并伤害范围内的对象 */
	public final void endAction() {
		// 1. 类型专属音效
		switch (this.unitType.typeId) {
		case 73:
			// 按随机数播放音效
			if (3 > GameCanvas.random(5)) {
				GameCanvas.playSound(24);
			}
			break;
		case 74:
			GameCanvas.playSound(21);
			break;
		}
		// Queues command 0 for this object's id after the state 6 animation has played.
		MainCanvas.instance.pushCommand(this.getStateDuration(6), -1, 0, this.unitId, 0);
		// 2. 记录停靠位置
		GameCanvas.copyVec(this.destination, this.position);
		// 3. 切换到图层 4 和状态 6
		this.phase = 0;
		// Layer 4 with state 6 shows the blast.
		this.side = 4;
		this.setBaseState(6);
		// 4. 对范围内的对象造成伤害
		Vector actors = MainCanvas.instance.activeObjects;
		int count = actors.size();
		int i = 0;
		while (i < count) {
			GameObject obj = (GameObject) actors.elementAt(i);
			/*
			 * 跳过来源单位；只处理带标志 1、未处于状态 8 且在 unitType.attackRange 内的对象
			 */
			if (obj != this.sourceUnit
					&& obj.unitType.hasFlag(1)
					&& !obj.hasStatus(8)) {
				int dist = GameCanvas.approxLength(obj.position[0] - this.position[0],
						obj.position[1] - this.position[1]);
				// Damage reaches every qualifying object within attackRange of the landing point.
				if (dist <= this.unitType.attackRange) {
					// 停顿效果
					obj.setBaseState(1);
					obj.delay = 1000; // 1000ms 停顿
					obj.adjustHealth(-20, true);
				}
			}
			++i;
		}
		return;
	}

	/**
	 * 抛射移动：沿直线飞向 destination，按进度计算弧形高度。
	 *
	 * @param dt
	 *            每帧时间增量（毫秒）
	 */
	public final void updateMovement(int dt) {
		int distToDest = GameCanvas.approxLength(this.destination[0] - this.position[0],
				this.destination[1] - this.position[1]);
		GameCanvas.copyVec(this.lastPosition, this.position);
		// 1. 距离较远时按速度前进
		if (distToDest > 6553) {
			// A single long frame is capped at 1000 ms.
			int timeDt = GameCanvas.clamp(0, dt, 1000);
			// progress holds milliseconds flown here, so the distance covered so far is elapsed
			// time times speed.
			int actDist = GameCanvas.fixedMul(this.progress, this.unitType.speed);
			this.progress += timeDt;

			// 2. 按已飞行距离计算弧形高度
			this.position[2] = GameCanvas.arcHeight(Math.min(actDist, this.counter),
					this.counter, 131072);

			// 3. 本帧移动距离与比例
			int moveScale = GameCanvas.fixedMul(timeDt, this.unitType.speed);
			// moveRatio is this frame's step as a share of the remaining distance, so x and y
			// close in on the destination by that share.
			int moveRatio = GameCanvas.fixedDiv(moveScale, distToDest);
			// Lands once the distance flown plus this step reaches the total.
			if (actDist + moveScale < this.counter) {
				// 4. 移动
				this.setBaseState(2);
				this.position[0] += GameCanvas.fixedMul(moveRatio, this.destination[0] - this.position[0]);
				this.position[1] += GameCanvas.fixedMul(moveRatio, this.destination[1] - this.position[1]);
			} else {
				// 5. 到达目标
				GameCanvas.copyVec(this.position, this.destination);
				this.setBaseState(1);
				this.endAction();
			}
		} else if (distToDest > 0) {
			// 6. 已非常接近目标
			GameCanvas.copyVec(this.position, this.destination);
			this.setBaseState(1);
			this.endAction();
		}
		// 7. 检测本帧路径是否受阻（暂时给来源单位置标志 2）
		Object obstacle = null;
		// sourceUnit must be non-null. Flag 2 is set on the source only for this sweep and its old
		// flags restored afterwards.
		int originalFlags = this.sourceUnit.flags;
		this.sourceUnit.flags |= 2;
		// Any block between this tick's start and end stops the projectile at the last clear point
		// and lands it there.
		if (0 != this.sweepPath(this.lastPosition, this.position, scratchPoint, -1)) {
			// 8. 停在阻挡前并结束
			GameCanvas.copyVec(this.position, scratchPoint);
			this.endAction();
		}
		this.sourceUnit.flags = originalFlags;
		// 9. 存活计时到期时结束
		if (this.phase > 0) {
			this.phase -= dt;
			if (this.phase <= 0) {
				this.endAction();
			}
		}
		return;
	}

	/** 未设置标志 32 时，通过 updateActionState(true) 强制立即更新 */
	public final void refreshAction() {
		// Definition flag 32 makes the area effect run constantly, so no state scheduling is
		// needed.
		if (!this.unitType.hasFlag(32)) {
			this.updateActionState(true);
		}
		return;
	}

	/** 对重叠对象施加区域效果 */
	public final void updateNearby(int dt) {
		// 处于状态 8 时不处理
		if (this.hasStatus(8)) {
			return;
		}
		// 未设置标志 32 时，仅在状态 27 下生效
		if (!this.unitType.hasFlag(32)) {
			// Without flag 32, the effect works only in state 27, which updateActionState
			// schedules after each idle animation.
			updateActionState(false);
			if (this.getState() != 27) {
				return;
			}
		}
		// 仅在状态刚切换时触发音效
		if (this.lastState != this.getState()) {
			switch (this.unitType.typeId) {
			case 57:
				GameCanvas.playSound(28);
				break;
			case 67:
			case 68:
				if (MainCanvas.instance.hitTest(this) && 0 == GameCanvas.random(2)) {
					GameCanvas.playSound(28);
				}
				break;
			case 69:
			case 70:
				if (MainCanvas.instance.hitTest(this) && 0 == GameCanvas.random(2)) {
					GameCanvas.playSound(20);
				}
				break;
			}
		}
		Vector activeObjects = MainCanvas.instance.activeObjects;
		int count = activeObjects.size();
		int i = 0;
		while (i < count) {
			GameObject obj = (GameObject) activeObjects.elementAt(i);
			if (obj.unitType.hasFlag(1) && this.overlapsWith(obj)) {
				boolean shouldDamage = false;
				if (0 != this.unitType.damage) {
					// hitState 0 means damage every tick. Otherwise damage applies only when the
					// object is not already in that state, and the hit then forces it, so each
					// forced period takes one hit.
					if (0 == this.unitType.hitState) {
						shouldDamage = true;
					} else {
						shouldDamage = obj.getState() != this.unitType.hitState;
					}
				}
				if (shouldDamage) {
					obj.adjustHealth(-this.unitType.damage, false);
					if (0 != this.unitType.hitState) {
						obj.setForcedState(this.unitType.hitState);
					}
				}
				// Freezing puts non-player objects idle and sets flag 0x80, the same flag as
				// command 18.
				if (this.unitType.freezes && !obj.unitType.isPlayer()) {
					obj.setBaseState(1);
					obj.flags |= 0x80;
				}
			}
			++i;
		}
		return;
	}

	/** 状态变为 1 时安排切换到状态 27，并解除重叠对象的定身 */
	public final void updateActionState(boolean force) {
		int state = this.getState();
		// 非强制且状态未变化时不处理
		if (!force && this.lastState == state) {
			return;
		}
		switch (state) {
		case 1:
			// 提交下一状态切换（1→27）
			if (!this.hasStatus(1024)) {
				// This is queued as command 7 with param 27 and a nonzero value, and
				// handleCommand applies that as a forced state 27. The delay is the state 1
				// animation length, so state 27 starts when the idle animation has played once.
				MainCanvas.instance.pushCommand(this.getStateDuration(1), this.unitId, 7, 27, 1);
			}
			// 不定身的类型直接退出
			if (!this.unitType.freezes) {
				return;
			}
			// 解除重叠对象的定身标志
			Vector activeObjects = MainCanvas.instance.activeObjects;
			int count = activeObjects.size();
			int i = 0;
			while (i < count) {
				GameObject obj = (GameObject) activeObjects.elementAt(i);
				// Leaving the effect state through idle lifts the freeze from overlapping
				// non-player objects.
				if (obj.unitType.hasFlag(1) && this.overlapsWith(obj) && !obj.unitType.isPlayer()) {
					obj.flags &= ~0x80;
				}
				++i;
			}
			break;
		default:
			return;
		}
	}

	/**
	 * Leaves unitType null; initialize must run before any other method.
	 */
	public GameObject() {
	}

	/**
	 * 以定义和编号创建单元。
	 * @param sceneDef 共享的单元定义
	 * @param objectId 单元编号
	 */
	public GameObject(SceneDef sceneDef, int objectId) {
		// All setup goes through initialize, so a pooled object made with the empty constructor
		// can be set up the same way later.
		this.initialize(sceneDef, objectId);
	}

	/** 初始化游戏对象：绑定定义、记录ID、从定义读取配置并按能力初始化 */
	public final void initialize(SceneDef base, int unitId) {
		this.unitType = base;
		this.unitId = unitId;
		// 1. 从定义读取基础数据
		this.health = this.unitType.maxHealth;
		// Flags, layer, speed and abilities start from the definition, so each object can change
		// its own copies.
		this.flags = this.unitType.initialFlags;
		this.side = this.unitType.defaultSide;
		this.baseSpeed = this.unitType.speed;
		this.abilities = this.unitType.abilities;
		// 2. 根据能力 (abilities) 初始化 AI 或 初始状态
		if (this.hasAbility(0)) {
			// Loads the first state's frames before the first draw.
			this.refreshState();
		}
		if (this.hasAbility(13)) {
			this.startLifetime();
		}
		if (this.hasAbility(17)) {
			this.refreshAction();
		}
		// When several AI abilities are present, the later calls overwrite aiMode, so the last one
		// listed wins.
		if (this.hasAbility(7)) {
			this.setAiMode(1);
		}
		if (this.hasAbility(10)) {
			this.setAiMode(3);
		}
		if (this.hasAbility(12)) {
			this.setAiMode(4);
		}
		if (this.hasAbility(18)) {
			this.setAiMode(5);
		}
		// 3. 具有能力 8 且定义要求自动移动时，启动预设路径
		if (this.hasAbility(8) && this.unitType.autoPath) {
			this.setAiMode(2);
		}
	}

	/** 查询游戏动作键是否按住 */
	public final boolean isActionHeld(int action) {
		return MainCanvas.instance.isActionHeld(action);
	}

	/** 查询游戏动作键是否按下 */
	public final boolean isActionPressed(int action) {
		return MainCanvas.instance.isActionPressed(action);
	}

	/** 检测单位能力位 */
	public final boolean hasAbility(int ability) {
		if (0 != (this.abilities & (1 << ability))) {
			return true;
		} else {
			return false;
		}
	}

	/** 设置/清除单位能力；只能开启定义中具有的能力。 */
	public final void setAbility(int ability, boolean on) {
		if (on) {
			// The bit is ANDed with the definition's mask, so an ability the definition lacks
			// stays off.
			this.abilities |= (this.unitType.abilities & (1 << ability));
			if (ability == 2) {
				// Re-enabling collision runs trigger set 4 and syncs lastPosition, so the next
				// sweep starts from the current spot rather than the one before the gap.
				MainCanvas.instance.runTriggers((byte) 4);
				GameCanvas.copyVec(this.lastPosition, this.position);
			}
		} else {
			this.abilities &= (~(1 << ability));
		}
	}

	/**
	 * 检查状态标志；自身标志或定义中的标志任一命中即为真，-1 总为真。
	 */
	public final boolean hasStatus(int statusFlags) {
		// -1 matches anything. Other masks match when any bit is in flags or in the definition's
		// own status bits.
		if (-1 == statusFlags) {
			return true;
		}
		if (0 == (this.flags & statusFlags) && !this.unitType.hasStatusBits(statusFlags)) {
			return false;
		}
		return true;
	}

	/**
	 * 调整单位血量，处理无敌状态与死亡检测。
	 *
	 * @param delta
	 *            血量变化（负为伤害，正为治疗）
	 * @param forceReaction
	 *            是否进入受击状态
	 * @return 血量是否变化
	 */
	public final boolean adjustHealth(int delta, boolean forceReaction) {
		short old = this.health;
		// 1. 治疗：直接叠加并取上限
		if (delta >= 0) {
			// Healing is capped at maxHealth and applies even to a unit at 0 health.
			this.health = (short) Math.min(
					this.health + delta, this.unitType.maxHealth);
		} else if (this.health > 0 &&
				!this.hasStatus(1) &&
				!this.hasStatus(512) &&
				(!this.unitType.isPlayer() || !MainCanvas.instance.inCutscene())) {
			// 2. 玩家单元受击时播放音效
			if (this.unitType.isPlayer()) {
				GameCanvas.playSound(0 == GameCanvas.random(2) ? 8 : 9);
			}
			// 3. 进入受击状态 6 并扣血
			if (forceReaction && 6 != this.getState()) {
				this.setForcedState(6);
			}
			this.health = (short) (this.health + delta);
			// 4. 血量归零：玩家单元走 explode，其余单元走 die
			if (this.health <= 0) {
				if (this.unitType.isPlayer()) {
					int fxDur = this.getStateDuration(3);
					this.explode(fxDur, fxDur);
				} else {
					// Non-players respawn later the deeper their health fell: health -20 gives
					// 8000 + 10000 = 18000 ms.
					this.die(8000 - (500 * this.health));
				}
			}
		}
		// 5. 是否实际改变了血量
		return (old != this.health) ? true : false;
	}

	/** 设置移动速率百分比 */
	public final void setSpeedPercent(int percent) {
		// For example 50 percent of speed 120000 gives 60000. currentSpeed is set too, so it
		// applies to a move already in progress.
		this.baseSpeed = (percent * this.unitType.speed) / 100;
		this.currentSpeed = this.baseSpeed;
	}

	/** 生成死亡时掉落的对象（只生成一次） */
	public final void releaseDrop() {
		// The drop is spawned at most once, because dropType is cleared.
		if (-1 != this.dropType) {
			MainCanvas.instance.createObjectCopy(this.dropType, false, 0, this);
			this.dropType = -1;
		}
		return;
	}

	/** 复活 */
	public final void respawn() {
		// 1. 恢复满血
		this.health = this.unitType.maxHealth;
		// 2. 回到状态 1
		this.setBaseState(1);
		// 3. 仅玩家单元闪烁
		if (!this.unitType.isPlayer()) {
			return;
		}
		// 4. 立即开启闪烁
		MainCanvas.instance.pushCommand(0, this.unitId, 16, 1, 0);
		// 5. 2500ms 后关闭闪烁
		MainCanvas.instance.pushCommand(2500, this.unitId, 16, 0, 0);
		return;
	}

	/** 死亡，并在指定延迟后复活 */
	public final void die(int delayMs) {
		this.health = 0;
		// Command 15 is queued for this object, which handleCommand turns into respawn after
		// delayMs.
		this.setBaseState(3);
		MainCanvas.instance.pushCommand(delayMs, this.unitId, 15, 0, 0);
		MainCanvas.instance.onObjectRemoved(this);
	}

	/** 爆炸型死亡 */
	public final void explode(int boomMs, int removeMs) {
		this.health = 0;
		// 1. 置标志 8 和 2
		this.flags |= 8;
		this.flags |= 2;
		// 2. 生成掉落对象
		this.releaseDrop();
		// 3. 进入死亡状态
		this.setBaseState(3);
		// 延迟后开始闪烁，并延迟发送命令
		MainCanvas.instance.pushCommand(removeMs, this.unitId, 2, 100, 0);
		MainCanvas.instance.pushCommand(boomMs, -1, 0, this.unitId, 0);
		MainCanvas.instance.onObjectRemoved(this);
	}

	/** 每帧更新 */
	public final void update(int dt) {
		// 0. 记录上一帧位置 (用于碰撞)
		GameCanvas.copyVec(this.lastPosition, this.position);
		// 1. 递减 delay 计时器
		this.delay = Math.max(0, this.delay - dt);
		// 2. 更新状态定时器，归零时脱离强制状态
		if (this.stateTimer > 0) {
			// Counts only while positive; on reaching 0 the forced state clears and the base state
			// shows through.
			this.stateTimer = Math.max(0, this.stateTimer - dt);
			if (0 == this.stateTimer) {
				this.setForcedState(0);
			}
		}
		// 3. 累加闪烁计时
		if (0 != this.interval) {
			this.tick += dt;
		}
		// 4. 按能力分派更新
		if (this.hasAbility(3)) {
			// Player input and linking run before AI and collision, so collision below can roll
			// back moves made by either.
			this.updateTargeting(dt);
		}
		if (this.hasAbility(7) || this.hasAbility(8) || this.hasAbility(10) || this.hasAbility(12) || this.hasAbility(18)) {
			this.updateMode(dt);
		}
		// 5. 移动碰撞
		if (this.hasAbility(2)) {
			// Sweeps everything moved so far this tick from the saved lastPosition.
			this.moveTowardTarget(dt);
		}
		// 6. 开合
		if (this.hasAbility(9)) {
			this.updateSlide(dt);
		}
		if (this.hasAbility(11)) {
			this.updateAura(dt);
		}
		if (this.hasAbility(13)) {
			this.updateMovement(dt);
		}
		if (this.hasAbility(17)) {
			this.updateNearby(dt);
		}
		// 7. 更新动画帧
		if (this.hasAbility(0)) {
			// Animation runs last so it sees this tick's final state and heading.
			this.updateState(dt);
		}
		// 8. 记录上一帧状态和朝向 (下次对比)
		this.lastState = this.getState();
		this.lastHeading = this.heading;
	}

	/** 绘制 */
	public final void draw(DrawContext ctx, byte layer) {
		// 1. 状态 32 时隐藏
		if (this.hasStatus(32)) {
			return;
		}
		// 2. 闪烁：按 tick / interval 隔周期隐藏
		if (0 != this.interval && 0 == this.tick / this.interval % 2) {
			return;
		}
		// 3. 按能力分派绘制
		if (this.hasAbility(0)) {
			this.drawSprite(ctx, layer);
		}
		if (this.hasAbility(3)) {
			this.drawLinked(ctx, layer);
		}
		if (this.hasAbility(9)) {
			this.drawCharge(ctx, layer);
		}
	}

	/** 当前状态：强制状态优先于基础状态 */
	public final int getState() {
		if (0 != this.forcedState) {
			return this.forcedState;
		} else {
			return this.baseState;
		}
	}

	/** 设置基础状态，同时按 SceneDef.stateFlags 表更新状态标志 */
	public final void setBaseState(int newState) {
		// 1. 状态未变化时不处理
		if (newState == this.baseState) {
			return;
		}
		// 2. 清除旧状态标志
		if (0 != this.baseState) {
			// Removes the old state's bits before adding the new state's bits from
			// SceneDef.stateFlags.
			this.flags = this.flags & ~SceneDef.stateFlags[this.baseState];
		}
		this.baseState = newState;
		// 3. 置位新状态标志
		if (0 != this.baseState) {
			this.flags = this.flags | SceneDef.stateFlags[this.baseState];
		}
	}

	/** 设置强制状态，附带定时器。 */
	public final void setForcedState(int newForcedState) {
		// 1. 非 0 的强制状态按动画时长计时，至少 1
		if (newForcedState != 0) {
			// The timer restarts even when the same state is forced again, which stretches it; a
			// state with no animation gets 1 ms and clears on the next update.
			this.stateTimer = Math.max(1, this.getStateDuration(newForcedState));
		}
		// 2. 状态未变化时不处理
		if (newForcedState == this.forcedState) {
			return;
		}
		// 3. 清除旧强制态标志
		if (0 != this.forcedState) {
			// setForcedState(0) clears the bits but leaves the timer alone; update calls it only
			// once the timer is already 0.
			this.flags = this.flags & ~SceneDef.stateFlags[this.forcedState];
		}
		this.forcedState = newForcedState;
		// 4. 置位新强制态标志
		if (0 != this.forcedState) {
			this.flags = this.flags | SceneDef.stateFlags[this.forcedState];
		}
	}

	/** 碰撞检测：自身形状与外部矩形 (x±halfWidth, y±halfHeight) */
	public final boolean collidesWithRect(int x, int y, int halfWidth, int halfHeight) {
		// 不含能力 1 不参与碰撞，直接返回 false
		if (!this.hasAbility(1)) {
			return false;
		}
		// 构建外部矩形
		rectB[0] = x - halfWidth;
		rectB[2] = x + halfWidth;
		rectB[1] = y - halfHeight;
		rectB[3] = y + halfHeight;
		// 根据自身碰撞类型选择对应的碰撞测试
		switch (this.unitType.shapeType) {
		case 0:
			circleA[0] = this.position[0];
			circleA[1] = this.position[1];
			circleA[2] = this.unitType.radius;
			return GameCanvas.rectIntersectsCircle(rectB, circleA);
		case 1:
		case 2:
			// 构建自身矩形（x±d, y±e）
			rectA[0] = this.position[0] - this.unitType.radius;
			rectA[2] = this.position[0] + this.unitType.radius;
			rectA[1] = this.position[1] - this.unitType.halfHeight;
			rectA[3] = this.position[1] + this.unitType.halfHeight;
			return GameCanvas.rectsIntersect(rectA, rectB);
		default:
			return false;
		}
	}

	/** 碰撞检测：自身形状与外部圆 */
	public final boolean collidesWithCircle(int x, int y, int radius) {
		// 不含能力 1 不参与碰撞，直接返回 false
		if (!this.hasAbility(1)) {
			return false;
		}
		// 构建外部圆
		circleB[0] = x;
		circleB[1] = y;
		circleB[2] = radius;
		// 根据自身碰撞类型选择对应的碰撞测试
		switch (this.unitType.shapeType) {
		case 0:
			circleA[0] = this.position[0];
			circleA[1] = this.position[1];
			circleA[2] = this.unitType.radius;
			return GameCanvas.circlesIntersect(circleA, circleB);
		case 1:
		case 2:
			// 构建自身矩形
			rectA[0] = this.position[0] - this.unitType.radius;
			rectA[2] = this.position[0] + this.unitType.radius;
			rectA[1] = this.position[1] - this.unitType.halfHeight;
			rectA[3] = this.position[1] + this.unitType.halfHeight;
			return GameCanvas.rectIntersectsCircle(rectA, circleB);
		default:
			return false;
		}
	}

	/** 单位间碰撞判定 */
	public final boolean collidesWith(GameObject other) {
		// 空指针或任一方不含能力 1 时，直接返回 false
		if (null == other) {
			return false;
		}
		// Both sides need ability 1.
		if (!this.hasAbility(1) || !other.hasAbility(1)) {
			return false;
		}
		// 构建双方包围体
		int configFlags = 0;
		int i = 0;
		while (i < 2) {
			GameObject unit = (0 == i) ? this : other;
			int[] circle = (0 == i) ? circleA : circleB;
			int[] rect = (0 == i) ? rectA : rectB;
			switch (unit.unitType.shapeType) {
			case 0:
				// 圆型
				circle[0] = unit.position[0];
				circle[1] = unit.position[1];
				circle[2] = unit.unitType.radius;
				break;
			case 1:
			case 2:
				// 矩形
				rect[0] = unit.position[0] - unit.unitType.radius;
				rect[2] = unit.position[0] + unit.unitType.radius;
				rect[1] = unit.position[1] - unit.unitType.halfHeight;
				rect[3] = unit.position[1] + unit.unitType.halfHeight;
				// 设置对应位标识状态
				configFlags += (0 == i) ? 2 : 1;
				break;
			}
			i++;
		}
		switch (configFlags) {
		case 0:
			// 圆+圆
			return GameCanvas.circlesIntersect(circleA, circleB);
		case 1:
			// 圆+矩形
			return GameCanvas.rectIntersectsCircle(rectB, circleA);
		case 2:
			// 矩形+圆
			return GameCanvas.rectIntersectsCircle(rectA, circleB);
		case 3:
			// 矩形+矩形
			return GameCanvas.rectsIntersect(rectA, rectB);
		}
		return false;
	}

	/** 遇阻绕行的 4 个对角方向单位向量 */
	public static final int[][] diagonalOffsets = {
			{46340, 46340, 0}, {46340, -46340, 0},
			{-46340, 46340, 0}, {-46340, -46340, 0}
	};

	/** 多用途计数值（子对象计数、侧向偏移、开合方向、飞行距离） */
	public int counter = 0;

	/** 当前连线的单元 */
	public GameObject linkedUnit;

	/** 连线阶段与进度 */
	public int phase, progress;

	/** 移动目标点 */
	public int[] destination = new int[5];

	/** 存储路径点集 [[x,y,z,type,length],...] */
	public int[][] waypoints;

	/** 当前移动进度位置 (定点数) */
	public int pathPos;

	/** 路径总长度 (定点数) */
	public int pathLength;

	/** 寻路路径是否已结束 */
	public boolean pathFinished;

	/** 当前速率 (含方向) */
	public int currentSpeed;

	/**
	 * 存储单位的边界框 [minX, minY, maxX, maxY]。
	 * null 时按碰撞形状检测。
	 */
	public int[] bounds = null;

	/** AI 状态 */
	public int aiMode = 0;

	/** 是否为往返路径（到达端点后反转） */
	public boolean looping = false;

	/** 当前追击阶段 */
	public int attackPhase;

	/** 下落动画已用时间 */
	public int fallTime;

	/** 保存的玩家模式 */
	public static byte savedMode;

	/** 保存的玩家能力 3 */
	public static boolean savedControl;

	/** 发射本对象的来源单位 */
	public GameObject sourceUnit = null;
}
