/*
 * Runs the player character. Each frame, update refreshes the shared per-frame facts: the platform
 * actor underfoot, the edge and floor probes, the input flags and pending damage. It then hands
 * control to one handler chosen by the numeric state. think applies the velocities those handlers
 * set, resolves collisions with other actors and keeps the player inside the camera bounds, and
 * updateCamera then positions the view. Much of the coordination uses static fields (targetSprite,
 * companion, bubbleIndex, the shake and aim offsets) that several handlers read and clear, so the
 * order of calls inside update matters. The same class also keeps the kill, coin and bonus tallies
 * that feed computeScore and rankForScore.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerSprite extends Actor {

    // === Constants ===

    public static final int[] levelSteps = { 0, 2, 4, 6, 8, 14, 17, 23, 28, 34, 39, 43 };
    /**
     * setState copies each state's argument here. trySetState and handleSwitching overwrite it to
     * queue a follow-up, and trySetState later passes it to setState as a state number, so it
     * holds either the current argument or the next state waiting to start.
     */
    public static int lastActionArg;
    /**
     * The actor currently being attacked, pushed, carried or finished off. tryAttackPartner,
     * findOverlappingTarget and other code set it; the attack, push, timed and success handlers
     * read it without a null check; releaseTarget and several state exits clear it. Because it is
     * static, every PlayerSprite shares it.
     */
    public static Actor targetSprite;
    /**
     * Recomputed at the start of every normal update by findBlockingSprite. A non-null value
     * counts as ground in the many "landed || blockingSprite != null" checks, so the player can
     * stand on another actor's top.
     */
    public static Actor blockingSprite;
    /**
     * nearbyTarget and secondaryTarget are read by updateDamage to choose state 37 and the
     * knockback direction, and update clears both at its very end. Any code that sets them must
     * therefore do so before the next update reaches updateDamage.
     */
    public static Actor nearbyTarget;
    public static Actor secondaryTarget;
    /**
     * checkHeldSprite tests this actor's box against the player's to decide whether the player
     * still stands freely or is pressed against it.
     */
    public static Actor interactSprite;

    // === Fields ===

    public static int bubbleIndex;
    /**
     * Camera easing countdown. A turn sets it to 30, and updateCamera reduces it by 5 per frame
     * while blending from lookAheadOffset toward the new look-ahead.
     */
    public static int lookAheadBlend;
    /**
     * The horizontal camera offset used on the previous easing frame. updateCamera stores it so
     * the next frame blends from where the view actually was.
     */
    public static int lookAheadOffset;
    /**
     * updateFlashTimer turns flashing off once flashFrames passes 30. Counting from 0 it
     * increments to 31 before the test succeeds, so a flash lasts 31 updates. updateLatch can also
     * clear flashing early.
     */
    public boolean flashing;
    public int combo;
    public int flashFrames;
    /**
     * fallingLatch and latchedOnce form the two-step cycle in updateLatch and updateReturnStates.
     * The first pass arms latchedOnce and clears fallingLatch; on a later completion flashing is
     * cleared unless fallingLatch was set in between.
     */
    public boolean fallingLatch;
    public boolean latchedOnce;
    /**
     * While true, update skips setActive(true); the carry states set it on entering 50 and
     * updateDamage clears it when a hit drops the carried actor.
     */
    public static boolean carrying;
    /**
     * Set to 15 after each damaging hit and reduced by one per update. While it is above 0
     * updateDamage ignores new damage and applyDamage plays no hit sound, giving 15 frames of
     * protection.
     */
    public static int attackCooldown;
    /**
     * The actor holding the player, set by attachTo and cleared by detachFrom. While set,
     * updateCamera uses a special offset when its kind is 7, and computeHitDamage lets its active
     * hit box deal damage.
     */
    public Actor grabbedSprite;
    /**
     * healRemaining and shieldLeft are points still to hand out. levelUp fills them, and state 46
     * moves one point of each into energy and currentEnergy every third frame until both reach 0.
     */
    public static int healRemaining;
    public static int shieldLeft;
    /**
     * Slot layout: 0 maxHealth, 1 maxEnergy, 2 totalKills, 3 bonusCount, 4 sideKills, 5 coinCount.
     * saveState fills it and loadState reads it back in the same order.
     */
    public short[] savedStats = new short[6];

    /**
     * Result of isEdgeAhead for this frame, computed before the state handlers and updateSpeeds
     * read it.
     */
    public boolean onEdge;
    /**
     * Set by updateFloorCheck when solid ground lies just below the feet while the player is
     * moving down. State 8 uses it to start landing state 9 before actually touching down.
     */
    public boolean nearLedge;

    // === Input State ===

    public boolean pressingForward, pressingBack;

    /**
     * The input flags are rewritten by readInput each frame from both the pressed and held key
     * tests, so handlers see a consistent snapshot. The *Pressed flags are single-frame events and
     * the *Held flags are continuous.
     */
    public boolean leftHeld, rightHeld, actionPressed, guardPressed;
    public boolean actionHeld, guardHeld;
    public boolean upPressed, downHeld, interactPressed;
    public boolean attackHeld;

    // === Animation ===
    public static int comboCount;
    /**
     * Screen shake. updateCamera alternates shakeX between plus and minus shakeAmplitude (9 when
     * the amplitude is 0) every frame while shakeFrames counts down, then zeroes both.
     */
    public static int shakeX;
    public static int shakeY;
    public static int shakeFrames;
    public static int shakeAmplitude;
    /**
     * Extra camera offset. State 15 moves it 7 pixels per frame up and forward, and while it is
     * non-zero updateCamera uses it instead of the normal look-ahead. A hit, state 15 ending and
     * loadState reset it.
     */
    public static int aimOffsetX = 0;
    public static int aimOffsetY = 0;
    /**
     * A short slide down the ladder after a hit there. State 36 sets it with ladderSlideFrames 2,
     * and state 17 counts the frames down and drops it.
     */
    public static boolean ladderSlide;
    public static int ladderSlideFrames;

    // === Physics ===

    public int fallDistance;
    /**
     * Fixed-point Y at the last fall sample. Only downward steps since this sample are added to
     * fallDistance.
     */
    public int lastFallY;
    /**
     * Countdown in state 38; each press of key 262656 refills it to 4, and when it drops below 0
     * the player moves to state 40.
     */
    public int attackTimer;
    /**
     * Remaining follow-up strikes in the timed sequence 102 to 105. It is set to 2 when the
     * sequence starts, so two strikes come before the final state 105.
     */
    public int attacksLeft;
    /**
     * Spacing for partial hazard contact in updateDamage: after each tick it is set to 20 and must
     * count below 0 again, so a tick lands every 21 frames.
     */
    public int poisonTimer;

    // === Sprite Management ===

    public static Enemy companion;
    /**
     * True when the player is pressed into interactSprite (checkHeldSprite) or overlapping the
     * nearest trigger during attack states 23 to 25 (checkBlockedAhead). updateSpeeds then stops
     * the attack lunge.
     */
    public static boolean blockedAhead;
    /**
     * The kind 2 actor picked by findNearbyHelper, used by the queued states 31 to 34.
     * releaseHelper clears it when that actor goes away.
     */
    public Actor helperSprite;

    /**
     * Indexed by GameCanvas.level, so each table needs an entry per level (14 here).
     * computeBaseReward multiplies the entry by 1 plus the skill, and rankForScore divides scores
     * by that reward plus the targetScores entry.
     */
    public static final short[] baseRewards = { 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 2000 };
    public static final short[] targetScores = { 2000, 1000, 1500, 1600, 2300, 1300, 1700, 1600, 2000, 1800, 1400, 3000, 1200,
            240 };

    // === Stats ===

    public int totalKills;
    public int bonusCount;
    public int sideKills;
    public int coinCount;
    public int deaths;
    public int reserveCount;
    public int levelScore;
    public int maxCombo;
    public int maxHealth;
    public int maxEnergy;
    public int currentEnergy;
    public int energyDrain;
    public int energyGainRate;

    /**
     * Resets per-level player state. The static fields are shared, so clearing them here stops a
     * target, companion bubble or carry from leaking into the next level.
     */
    public final void enterState(boolean restoring) {
        // The base reset runs first, so the player-specific values set below are the ones left in
        // place.
        super.enterState(restoring);
        // subPhase -1 and bubbleIndex -1 both mean nothing pending; the code tests bubbleIndex
        // against -1 before using it.
        super.subPhase = -1;
        bubbleIndex = -1;
        // initDamage restores the base damage 10, energyDrain 2 and energyGainRate 3 before play
        // resumes.
        initDamage();
        resetCounters();
        targetSprite = null;
        blockingSprite = null;
        nearbyTarget = null;
        secondaryTarget = null;
        interactSprite = null;
        // releaseTarget only decelerates a target equal to Actor.hero, so clearing hero here keeps
        // a stale reference from matching.
        Actor.hero = null;
        carrying = false;
        attackCooldown = 0;
        lookAheadBlend = 0;
        this.registerBoss();
    }

    @Override
    public final void saveState() {
        // When Actor.checkKey0() is true nothing is saved, including the base state.
        if (Actor.checkKey0()) {
            return;
        }

        super.saveState();
        // The casts keep only the low 16 bits, so each stat must fit in a short to come back
        // unchanged from loadState.
        this.savedStats[0] = (short) this.maxHealth;
        this.savedStats[1] = (short) this.maxEnergy;
        this.savedStats[2] = (short) this.totalKills;
        this.savedStats[3] = (short) this.bonusCount;
        this.savedStats[4] = (short) this.sideKills;
        this.savedStats[5] = (short) this.coinCount;
    }

    @Override
    public final void loadState() {
        super.loadState();
        // Loading refills health to the restored maxHealth and currentEnergy to maxEnergy, so a
        // reload always starts with full bars.
        this.maxHealth = this.savedStats[0];
        super.energy = this.maxHealth;
        this.maxEnergy = this.savedStats[1];
        this.currentEnergy = this.maxEnergy;
        this.totalKills = this.savedStats[2];
        this.bonusCount = this.savedStats[3];
        this.sideKills = this.savedStats[4];
        this.coinCount = this.savedStats[5];
        // Pending level-up refills and aim offsets are dropped so they do not carry across a
        // reload.
        healRemaining = 0;
        shieldLeft = 0;
        aimOffsetX = 0;
        aimOffsetY = 0;
    }

    // === Main Loop ===

    @Override
    public final void applyDamage(int amount, boolean attackerOnLeft) {
        // Hits on a player with no energy left are ignored, so a dying player takes no further
        // damage or sound.
        if (super.energy <= 0) {
            return;
        }

        // base keeps the unscaled amount, so each skill step adds a fresh multiple of the original
        // hit rather than compounding.
        int base = amount;
        // The boost is multiplied by 1 + difficulty. For example amount 5 gives 10 at difficulty 1
        // and 20 at difficulty 3.
        if (GameCanvas.skill == 1) {
            amount += base;
        } else if (GameCanvas.skill == 2) {
            amount += base << 1;
        } else if (GameCanvas.skill == 3) {
            amount += base << 1;
            amount += base;
        }

        // The hit sound is suppressed during the 15-frame cooldown and in state 30, but the damage
        // is still queued below.
        if (attackCooldown <= 0 && super.state != 30) {
            GameCanvas.playSound(-1);
        }

        // Damage accumulates here rather than lowering energy directly, so several hits in one
        // frame add up before updateDamage applies them.
        super.damageTaken += amount;
    }

    @Override
    public final void update() {
        if (!carrying) {
            // A carried actor is left inactive; otherwise the player is marked active every frame.
            this.setActive(true);
        }

        if (attackCooldown > 0) {
            attackCooldown--;
        }

        // noClip bypasses physics, collisions, damage and states. Only one direction applies per
        // frame, with priority left, right, up, down.
        if (GameCanvas.noClip) {
            syncState();
            readInput();
            super.velocityY = 0;
            super.velocityX = 0;

            if (leftHeld) {
                // 3584 fixed units are 14 pixels per frame, since positions shift right by 8 to
                // get pixels.
                super.velocityX = -3584;
            } else if (rightHeld) {
                super.velocityX = 3584;
            } else if (upPressed || GameCanvas.isKeyHeld(225)) {
                super.velocityY = -3584;
            } else if (downHeld) {
                super.velocityY = 3584;
            }

            super.posXFixed += super.velocityX;
            super.posYFixed += super.velocityY;
            // The camera follows the raw position with no look-ahead in this mode.
            this.setPosition(super.posXFixed, super.posYFixed);
            MIX.screen.setCameraTarget(super.posX, super.posY);
            return;
        }

        this.moveActor();

        // Falling off the bottom of the view kills the player at once, unless the state is one of
        // the success states 141-144. Setting energy to 0 before beginUnload ends the level with
        // subState 5.
        if (GameCanvas.cameraMaxY != -1
                && super.state != 141
                && super.state != 142
                && super.state != 143
                && super.state != 144
                && GameCanvas.viewRect[3] < super.mapBox[1]) {
            Actor.player.energy = 0;
            Actor.player.setFlag(8, false);
            GameCanvas.subState = 5;
            GameCanvas.beginUnload();
            return;
        }

        // attachTo sets flag 1024 and detachFrom clears it. While it is set the state machine,
        // physics and damage here are skipped, and only the camera and flash timer advance.
        if (this.hasFlag(1024)) {
            updateCamera();
            updateFlashTimer();
            return;
        }

        // findBlockingSprite must run first because the support checks below and in every handler
        // treat blockingSprite like ground.
        findBlockingSprite();
        onEdge = isEdgeAhead();
        updateFloorCheck();
        readInput();
        // Damage is applied before the state switch so a hit state chosen by updateDamage is
        // handled in the same frame.
        updateDamage();

        // A pending level-up refill starts state 46 only once the player has support, so it never
        // begins in mid-air.
        if ((super.landed || blockingSprite != null)
                && healRemaining > 0
                && super.state != 46) {
            GameCanvas.playSound(-1);
            changeState(46);
        }

        // Dispatch on the numeric state. Each handler may change state; the new state is not
        // handled again until the next frame, but think and the camera still run below.
        switch (super.state) {
            case 0:
                updateStanding();
                break;
            case 1:
            case 2:
            case 3:
                updateCrouchStates();
                break;
            case 4:
            case 5:
            case 11:
            case 125:
                updateLowStates();
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                updateFreeStates();
                break;
            case 10:
            case 12:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 48:
            case 126:
            case 127:
            case 128:
            case 129:
            case 130:
            case 131:
            case 132:
            case 133:
                updateBasicStates();
                break;
            case 13:
            case 14:
            case 15:
                updateLedgeStates();
                break;
            case 16:
            case 17:
            case 18:
            case 19:
            case 47:
                updateLadderStates();
                break;
            case 20:
            case 21:
                updateFallStates();
                break;
            case 31:
            case 32:
            case 33:
            case 34:
                updateHelperStates();
                break;
            case 35:
            case 36:
            case 37:
            case 134:
            case 135:
                updateSpecialStates();
                break;
            case 38:
            case 39:
            case 40:
            case 50:
            case 51:
            case 52:
                updateCarryStates();
                break;
            // With healRemaining 10, energy rises by one every third frame and the refill takes 30
            // frames. energy is not clamped here; levelUp sizes healRemaining as maxHealth minus
            // energy, so the count ends exactly at maxHealth.
            case 46:
                if (GameCanvas.frameCount % 3 == 0) {
                    if (healRemaining > 0) {
                        healRemaining--;
                        super.energy++;
                    }
                    if (shieldLeft > 0) {
                        shieldLeft--;
                        currentEnergy++;
                        currentEnergy = currentEnergy > maxEnergy ? maxEnergy : currentEnergy;
                    }
                }

                // The refill state ends only after both pools are empty and flag 16 is set, the
                // same flag other states wait for before moving on.
                if (healRemaining == 0 && shieldLeft == 0 && this.hasFlag(16)) {
                    changeState(0);
                }
                break;
            case 53:
                updateSliding();
                break;
            case 64:
            case 65:
            case 66:
            case 67:
                updateClimbStates();
                break;
            case 68:
            case 69:
            case 70:
            case 71:
                updateGrabPointStates();
                break;
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 96:
                updateRailStates();
                break;
            case 75:
            case 76:
            case 77:
            case 78:
                updateGrabStates();
                break;
            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
                updateKickStates();
                break;
            case 102:
            case 103:
            case 104:
            case 105:
                updateTimedStates();
                break;
            case 107:
            case 108:
            case 109:
            case 110:
            case 119:
                updatePushStates();
                break;
            // Landing in any of the states 113 to 116 ends the level through the same energy-zero
            // unload path as dropping out of view.
            case 113:
            case 114:
            case 115:
            case 116:
                if (super.landed) {
                    Actor.player.energy = 0;
                    Actor.player.setFlag(8, false);
                    GameCanvas.subState = 5;
                    GameCanvas.beginUnload();
                }
                break;
            case 122:
            case 123:
            case 124:
                updateReturnStates();
                break;
            case 136:
            case 137:
            case 138:
            case 139:
            case 140:
                updateAttackStates();
                break;
            case 141:
            case 142:
            case 143:
            case 144:
            case 145:
                updateSuccessStates();
                break;
            case 146:
                if (this.hasFlag(16)) {
                    changeState(0);
                }
                break;
            // State 149 is entered from standing at a cost of 20 currentEnergy. When flag 16 is
            // set it spawns a kind 16 actor 12 pixels ahead and 42 pixels up, launched forward at
            // 1074 and upward at -4296 with the player's damage, then plays state 150.
            case 149:
                if (this.hasFlag(16)) {
                    changeState(150);
                    Actor launched = spawnActor(16, 0, 0, 0);
                    if (launched != null) {
                        // Flag 1 set means facing left; the facing code elsewhere sets it on left
                        // input. Both the spawn offset and the sign follow it.
                        int directionalOffset = this.hasFlag(1) ? -12 : 12;
                        int directionalSign = this.hasFlag(1) ? -1 : 1;
                        launched.launch(0, super.posX + directionalOffset, super.posY - 42, directionalSign,
                                super.damage,
                                this.hasFlag(1) ? -1074 : 1074, -4296);
                    }
                }
                break;
            case 150:
                if (this.hasFlag(16)) {
                    changeState(0);
                }
                break;
            default:
                break;
        }

        // think runs after the handlers so the velocities they chose are applied this frame.
        think();
        updateCamera();
        updateFlashTimer();
        // Cleared every frame, so these only hold attackers that other code registers after this
        // point and before the next updateDamage.
        nearbyTarget = null;
        secondaryTarget = null;
    }

    public final boolean isFallingTooLong() {
        if (Actor.checkKey1()) {
            return false;
        }

        // 10240 * 4 is 40960 fixed units, 160 pixels of downward travel since the fall began.
        if (fallDistance > 10240 * 4) {
            return true;
        }

        // Also counts as falling too long when the camera's bottom edge (viewRect[3]) lies above
        // the player's top. In other words, the player has dropped out of the view while a
        // vertical camera limit is active.
        if (GameCanvas.cameraMaxY != -1 && GameCanvas.viewRect[3] < super.mapBox[1]) {
            return true;
        }

        return false;
    }

    public final boolean isHovering() {
        // These states keep the player off the ground. The list is a fixed set of states, not
        // derived from any physics flag.
        return super.state == 17
                || super.state == 18
                || super.state == 48
                || super.state == 136
                || super.state == 137
                || super.state == 138
                || super.state == 139
                || super.state == 140;
    }

    private void findBlockingSprite() {
        blockingSprite = null;

        // No supporting actor is looked for while in climb states 64 to 67 or ledge states 13 and
        // 14, nor while moving upward (velocityY below 0), so rising through a platform does not
        // snap onto it.
        if ((super.state >= 64 && super.state <= 67) || super.state == 13 || super.state == 14) {
            return;
        }

        int velocityPixels = super.velocityY >> 8;
        if (velocityPixels < 0) {
            return;
        }

        // hit is the candidate's landing strip and base is the player's hit box moved by this
        // frame's motion; both are refilled for every candidate.
        short[] hit = new short[4];
        short[] base = new short[4];
        int frame = super.animIndex;
        // When flag 16 is set while animIndex is 0, the hit box is taken from the last frame of
        // the state's animation instead of frame 0.
        if (this.hasFlag(16) && super.animIndex == 0) {
            frame = super.sprite.getFrameCount(super.state) - 1;
        }

        super.sprite.fillHitBox(base, super.state, frame, this.hasFlag(1), 0);

        // The additions bind tighter than >>, so each line converts the whole fixed-point sum to
        // pixels. The box spans the current top to the bottom after velocity and acceleration are
        // applied, sweeping this frame's fall.
        base[0] += super.posXFixed + super.velocityX >> 8;
        base[1] += super.posYFixed >> 8;
        base[2] += super.posXFixed + super.velocityX + super.accelX >> 8;
        base[3] += super.posYFixed + super.velocityY + super.accelY >> 8;

        // Only kinds 35, 19 and 42 can carry the player, and the first match ends the search, so
        // with overlapping carriers the earlier one in activeActors wins.
        for (int i = 0; i < Actor.activeCount; i++) {
            Actor obj;
            if ((obj = Actor.activeActors[i]).kind != 35
                    && obj.kind != 19
                    && obj.kind != 42
            ) {
                continue;
            }

            // The player's centre X must lie within the candidate's span, and the player's bottom
            // must not be below the candidate's bottom.
            if (super.posX < obj.mapBox[0]
                    || super.posX > obj.mapBox[2]
                    || super.mapBox[3] > obj.mapBox[3]
            ) {
                continue;
            }

            // A kind 19 actor in state 9 or 10 cannot be stood on.
            if (obj.kind == 19 && (obj.state == 9 || obj.state == 10)) {
                continue;
            }

            // The player's feet must be within 32 pixels below the candidate's top, or for kinds
            // 42 and 19 no lower than 11 pixels above its bottom, so a player well inside the body
            // is not pulled up onto it.
            int maxFullSnapY = obj.mapBox[1] + 32;
            if (obj.kind == 42 || obj.kind == 19) {
                maxFullSnapY = obj.mapBox[3] - 11;
            }

            if (super.mapBox[3] > maxFullSnapY) {
                continue;
            }

            // The landing strip is the candidate's top 32 pixels, stretched upward by its own
            // upward speed so a rising platform still catches the player.
            System.arraycopy(obj.mapBox, 0, hit, 0, 4);
            hit[3] = (short) (hit[1] + 32);
            if (obj.velocityY < 0) {
                hit[1] += obj.velocityY >> 8;
            }

            // Either the current box or the swept box may touch the strip, so a fast fall that
            // would pass the top inside one frame is still caught.
            if (Actor.boxesOverlap(hit, super.mapBox) || Actor.boxesOverlap(hit, base)) {
                blockingSprite = obj;
                // Moves the player so its bottom equals the carrier's top. With posY 100, bottom
                // 120 and carrier top 118, the new posY is 118 - 120 + 100 = 98.
                this.setPosition(super.posXFixed, obj.mapBox[1] - super.mapBox[3] + super.posY << 8);
                break;
            }
        }
    }

    private void snapToSprite(Actor sprite) {
        // Pushes the player horizontally out of sprite. When checkKey1() is true nothing moves.
        if (Actor.checkKey1()) {
            return;
        }

        int snapX = super.posX;
        int direction;
        // When both centres coincide the push goes against the current horizontal motion, or
        // behind the facing when standing still, so the player backs out the way it came.
        if (super.posXFixed == sprite.posXFixed) {
            if (super.velocityX > 0) {
                direction = -1;
            } else if (super.velocityX < 0) {
                direction = 1;
            } else {
                direction = this.hasFlag(1) ? 1 : -1;
            }
        } else {
            direction = super.posXFixed > sprite.posXFixed ? 1 : -1;
        }

        if (direction == 1) {
            // Puts the player's left edge one pixel right of the sprite. With sprite right edge
            // 200 and a left-edge offset of -10, posX becomes 211 and the left edge 201.
            this.moveTo(sprite.mapBox[2] + 1 - (super.mapBox[0] - super.posX), super.posY);
        } else {
            // Mirrors the case above: the player's right edge ends one pixel left of the sprite's
            // left edge.
            this.moveTo(sprite.mapBox[0] - 1 - (super.mapBox[2] - super.posX), super.posY);
        }

        // The box and step tiles are refreshed for the new position before the standability test
        // reads stepBytes.
        this.syncState();
        this.sampleTiles();

        byte waistTile = Actor.stepBytes[1];
        byte ankleTile = Actor.stepBytes[2];
        byte groundTile = Actor.stepBytes[3];
        // After the snap, if any of the three step tiles from sampleTiles is not solid, the snap is
        // undone and posX goes back to its value on entry.
        if (!GameCanvas.isStandable(waistTile)
                || !GameCanvas.isStandable(ankleTile)
                || !GameCanvas.isStandable(groundTile)) {
            this.moveTo(snapX, super.posY);
        }
    }

    /**
     * Returns onGround, except that it returns false when the player overlaps interactSprite. In
     * that case blockedAhead is set and the player may be pushed out sideways.
     */
    public final boolean checkHeldSprite() {
        boolean standing;

        if ((standing = super.onGround) && interactSprite != null) {
            // Refreshes the sprite's box before the overlap test.
            interactSprite.syncState();

            if (interactSprite == blockingSprite) {
                // When the player is also standing on this sprite, its top is lowered by one pixel
                // for the test so resting on it does not count as overlap. It is restored just
                // below.
                interactSprite.mapBox[1]++;
            }

            if (Actor.boxesOverlap(interactSprite.mapBox, super.mapBox)) {
                // Only horizontal movement causes a push-out; for kind 19 the player must also not
                // be moving vertically.
                if (super.velocityX != 0 && (interactSprite.kind != 19 || super.velocityY == 0)) {
                    snapToSprite(interactSprite);
                }
                standing = false;
                blockedAhead = true;
            }

            if (interactSprite == blockingSprite) {
                interactSprite.mapBox[1]--;
            }
        }

        return standing;
    }

    /**
     * Reports a drop ahead. It returns false when findPlatform finds a platform at the player or
     * 32 pixels ahead in the facing direction. Otherwise it returns true when the tile one pixel
     * past the front edge and one below the feet is -1.
     */
    private boolean isEdgeAhead() {
        short frontX;
        int direction;

        // With flag 1 (facing left) the probe uses the left edge and looks left; otherwise it uses
        // the right edge and looks right.
        if (this.hasFlag(1)) {
            frontX = super.mapBox[0];
            direction = -1;
        } else {
            frontX = super.mapBox[2];
            direction = 1;
        }

        if (GameCanvas.findPlatform(this, super.posX, super.posY)
                || GameCanvas.findPlatform(this, super.posX + direction * 16 * 2, super.posY)) {
            return false;
        }

        byte feetTile = GameCanvas.getTileAt(frontX + direction, super.mapBox[3] + 1);
        // Only -1 counts as empty; any other tile value, solid or not, means there is no edge.
        if (feetTile == -1) {
            return true;
        }

        return false;
    }

    // === Movement ===

    private void updateSpeeds() {
        // Sets per-state velocities just before the base think moves the actor. On a slope states
        // 4 and 11 press down at 2148 so the player follows the surface; elsewhere vertical speed
        // is zeroed.
        if (super.state == 4) {
            if (super.slopeFlag) {
                super.velocityY = 2148;
            } else {
                super.velocityY = 0;
            }
        } else if (super.state == 8 || super.state == 10) {
            // In falls 8 and 10 horizontal steering is 2148 fixed units, about 8 pixels per frame.
            // When both directions are held, the right-hand test runs last and wins.
            if (leftHeld || actionHeld) {
                super.velocityX = -2148;
            }
            if (rightHeld || guardHeld) {
                super.velocityX = 2148;
            }
            // Only downward motion adds to fallDistance. Moving from Y 1000 to 1512 adds 512,
            // while rising adds 0, so a jump's ascent never counts toward the fatal 40960.
            int deltaY = super.posYFixed - lastFallY;
            fallDistance += deltaY > 0 ? deltaY : 0;
            lastFallY = super.posYFixed;
        } else if (super.state == 123) {
            // Return-drop state 123 tracks fall distance the same way so updateReturnStates can
            // apply the same fatal check on landing.
            int deltaY = super.posYFixed - lastFallY;
            fallDistance += deltaY > 0 ? deltaY : 0;
            lastFallY = super.posYFixed;
        } else if (super.state == 6) {
            // State 6 launches upward at -4117 fixed units (about 16 pixels per frame), weaker in
            // water at -3293.
            if (Actor.inWater) {
                super.velocityY = -3293;
            } else {
                super.velocityY = -4117;
            }

            // On a slidable slope the jump follows the slope direction from platformRising instead
            // of the keys; with no key and no slope it goes the way the player faces.
            if (canSlide()) {
                super.velocityX = GameCanvas.platformRising[super.moveParam] ? -2148 : 2148;
            } else if (leftHeld || actionHeld) {
                super.velocityX = -2148;
            } else if (rightHeld || guardHeld) {
                super.velocityX = 2148;
            } else {
                super.velocityX = this.hasFlag(1) ? -2148 : 2148;
            }
        } else if (super.state == 11) {
            // State 11 uses the same slope-follow rule as state 4.
            if (super.slopeFlag) {
                super.velocityY = 2148;
            } else {
                super.velocityY = 0;
            }
        } else if (super.state == 125) {
            // On a slidable slope, state 125 moves diagonally at 1611 on both axes with gravity
            // off, like startSlide.
            if (canSlide()) {
                super.velocityX = this.hasFlag(1) ? -1611 : 1611;
                super.velocityY = 1611;
                super.accelY = 0;
            } else if (super.slopeFlag) {
                super.velocityY = 2148;
            } else {
                super.velocityY = 0;
            }
        } else if (super.state == 36) {
            // State 36 stops horizontal drift once supported and otherwise applies gravity 1792;
            // in water both are cancelled so the player does not sink during the reaction.
            if (super.landed || blockingSprite != null) {
                super.velocityX = 0;
            } else {
                super.accelY = 1792;
            }

            if (Actor.inWater) {
                super.accelY = 0;
                super.velocityY = 0;
            }
        } else if (super.state == 35) {
            // State 35 drifts backward at 1074 while on the ground, opposite to the facing.
            if (super.onGround) {
                super.velocityX = this.hasFlag(1) ? 1074 : -1074;
            } else {
                super.velocityX = 0;
            }

            if (super.slopeFlag) {
                super.velocityY = 2685;
            } else {
                super.velocityY = 0;
            }
        } else if (super.state == 23) {
            // States 23 to 25 freeze once the animation reaches the listed frame (2 for 23 and 24,
            // 3 for 25) or when blockedAhead is set; before that, the slope rules below still
            // apply.
            if (super.animIndex >= 2 || blockedAhead) {
                super.velocityX = 0;
                super.velocityY = 0;
            } else {
                if (super.onGround && !onEdge) {
                    super.velocityX = 0;
                } else {
                    super.velocityX = 0;
                }

                if (canSlide()) {
                    super.velocityX = this.hasFlag(1) ? -1611 : 1611;
                    super.velocityY = 1611;
                    super.accelY = 0;
                } else if (super.slopeFlag) {
                    super.velocityY = 2685;
                } else {
                    super.velocityY = 0;
                }
            }
        } else if (super.state == 24) {
            if (super.animIndex >= 2 || blockedAhead) {
                super.velocityX = 0;
                super.velocityY = 0;
            } else {
                if (super.onGround && !onEdge) {
                    super.velocityX = 0;
                } else {
                    super.velocityX = 0;
                }

                if (canSlide()) {
                    super.velocityX = this.hasFlag(1) ? -1611 : 1611;
                    super.velocityY = 1611;
                    super.accelY = 0;
                } else if (super.slopeFlag) {
                    super.velocityY = 2685;
                } else {
                    super.velocityY = 0;
                }
            }
        } else if (super.state == 25) {
            if (super.animIndex >= 3 || blockedAhead) {
                super.velocityX = 0;
                super.velocityY = 0;
            } else {
                if (super.onGround && !onEdge) {
                    super.velocityX = 0;
                } else {
                    super.velocityX = 0;
                }

                if (canSlide()) {
                    super.velocityX = this.hasFlag(1) ? -1611 : 1611;
                    super.velocityY = 1611;
                    super.accelY = 0;
                } else if (super.slopeFlag) {
                    super.velocityY = 2685;
                } else {
                    super.velocityY = 0;
                }
            }
        }

        // In water 537 is added every frame on top of whatever each state set. State 0 first
        // zeroes its vertical speed, so standing sinks at exactly 537.
        if (Actor.inWater) {
            if (super.state == 0) {
                super.velocityY = 0;
            }
            super.velocityY += 537;
        }

        // Integer division rounds toward zero: -2148 becomes -1074 and 2148 becomes 1074.
        if (Actor.slowMode) {
            super.velocityX /= 2;
        }
    }

    public final void think() {
        // updateSpeeds must come first so the base think moves with this frame's state velocities.
        updateSpeeds();

        int oldX = super.posX;
        int oldY = super.posY;
        // The position is saved before the base move so a stuck fall can be detected afterwards.
        super.think();

        // A diagonal fall in state 8 or 10 that moved neither X nor Y is treated as wedged, and
        // the player is nudged 16 pixels along its horizontal motion. The state 8 test reads
        // Actor.player rather than this actor.
        if (oldX == super.posX && oldY == super.posY
                && (super.velocityY != 0 && super.velocityX != 0
                        && (Actor.player.state == 8
                                || super.state == 10))) {
            if (super.velocityX > 0) {
                super.posX += 16;
            } else {
                super.posX -= 16;
            }
            this.moveTo(super.posX, super.posY);
        }

        // Runs after the nudge so the nudged position is processed like any other.
        this.moveActor();

        if (canBounce()) {
            // The pixel part of velocityX is used as the distance to widen obstacle boxes: 2148
            // gives 8 pixels and -2148 gives -9, since >> rounds toward negative infinity. With no
            // horizontal speed it probes one pixel toward the facing.
            int direction = super.velocityX >> 8;
            if (direction == 0) {
                direction = this.hasFlag(1) ? -1 : 1;
            }

            // On contact with an obstacle the player is pushed clear with snapToSprite, re-seated
            // on the slope height if on one, and moved back to the pre-push position if that lands
            // it against a different obstacle.
            Actor obstacle = findAdjacentSprite(direction, 0);
            if (obstacle != null) {
                int snapX = super.posX;
                int snapY = super.posY;
                snapToSprite(obstacle);

                if (super.slopeFlag) {
                    super.posY = GameCanvas.platformHeight(super.moveParam, super.posX, super.posY, super.velocityY);
                    this.moveTo(super.posX, super.posY);
                }

                Actor nextObstacle = findAdjacentSprite(direction, 0);
                if (nextObstacle != null && nextObstacle != obstacle) {
                    this.moveTo(snapX, snapY);
                }
            }
        }

        // Clamping runs last, after every push and nudge, so nothing above can leave the player
        // outside the camera bounds.
        clampToScreen();
    }

    private boolean canBounce() {
        // Obstacle push-out is skipped with a companion set, in ledge, rail, climb, timed, push
        // and companion states, in states 31, 32, 20, 21, 138 to 140, and in fall state 8 while
        // airborne or just after leaving rail states 90 or 94.
        if (companion != null || super.state == 13 || super.state == 14 || super.state == 15 || super.state == 132
                || super.state == 133
                || super.state == 102 || super.state == 103 || super.state == 104 || super.state == 105
                || super.state == 13 || (super.state == 8 && (super.prevState == 90 || super.prevState == 94))
                || (super.state >= 79 && super.state <= 96) || super.state == 138 || super.state == 139
                || super.state == 140 || super.state == 107 || super.state == 108 || super.state == 109
                || super.state == 110 || (super.state >= 64 && super.state <= 67) || isCompanionState() || super.state == 31
                || super.state == 32
                || super.state == 20 || super.state == 21 || (!super.onGround && super.state == 8)) {
            return false;
        }

        return true;
    }

    private Actor findAdjacentSprite(int xOffset, int yOffset) {
        // Refreshes the player's box before comparing it with the obstacles.
        this.syncState();

        for (int i = 0; i < Actor.triggerCount; i++) {
            Actor obstacle;
            // Only live kind 2 and kind 33 triggers with flag 32768 can block. Kind 33 in states 6
            // to 15 and kind 2 in state 43 are skipped.
            if ((obstacle = Actor.triggerActors[i]).energy <= 0 || (obstacle.kind != 2 && obstacle.kind != 33)
                    || (obstacle.kind == 33 && obstacle.state >= 6 && obstacle.state <= 15)
                    || (obstacle.kind == 2 && obstacle.state == 43) || obstacle.kind == 39
                    || !obstacle.hasFlag(32768)) {
                continue;
            }

            // The obstacle's own box is widened toward the probe direction in place; syncState on
            // both paths below rebuilds it before the loop moves on or returns.
            if (xOffset > 0) {
                obstacle.mapBox[2] += xOffset;
            } else {
                obstacle.mapBox[0] += xOffset;
            }
            if (yOffset > 0) {
                obstacle.mapBox[3] += yOffset;
            } else {
                obstacle.mapBox[1] += yOffset;
            }

            // The first overlapping obstacle in triggerActors order is returned.
            if (Actor.boxesOverlap(super.mapBox, obstacle.mapBox)) {
                obstacle.syncState();
                return obstacle;
            }
            obstacle.syncState();
        }
        return null;
    }

    @Override
    public final void setState(int state, int arg) {
        // The argument is recorded before the base setState runs, so lastActionArg always matches
        // the latest request.
        lastActionArg = arg;
        super.setState(state, arg);

        // Fall tracking restarts on entering 8 (unless coming from 10), 6 or 95. A fall that
        // follows a state-10 attack keeps the distance already gathered.
        if ((state == 8 && super.prevState != 10) || state == 6 || state == 95) {
            fallDistance = 0;
            lastFallY = super.posYFixed;
        }

        // Entering 6 takes the facing from the keys held at that moment; if both sides are held,
        // the right-hand test runs last and the player faces right.
        if (super.state == 6) {
            if (leftHeld || actionHeld) {
                this.setFlag(1, true);
            }
            if (rightHeld || guardHeld) {
                this.setFlag(1, false);
            }
        }

        // Leaving state 30 always clears the global flash, so the flash cannot stay on after
        // that state is interrupted.
        if (super.prevState == 30) {
            GameCanvas.flash = false;
        }
    }

    @Override
    public final void changeState(int state) {
        this.setState(state, -1);
    }

    public final boolean isInteractable(Actor sprite) {
        // During state 30 a kind 33 sprite is never interactable.
        if (super.state == 30 && sprite.kind == 33) {
            return false;
        }

        // Otherwise interaction needs the sprite's flag 65536 and an overlap between its extraBox
        // and the player's box.
        if (sprite.hasFlag(65536)
                && Actor.boxesOverlap(super.mapBox, sprite.extraBox)) {
            return true;
        }

        return false;
    }

    private void updateLatch() {
        // The first call after the cycle resets only arms the latch. Later calls wait for flag 16
        // before closing the cycle and clearing flashing, unless fallingLatch was raised
        // meanwhile.
        if (!latchedOnce) {
            latchedOnce = true;
            fallingLatch = false;
            return;
        }

        if (this.hasFlag(16)) {
            latchedOnce = false;
            if (!fallingLatch) {
                flashing = false;
            }
        }
    }

    private void updateFlashTimer() {
        // The counter only advances while flashing, and it is reset to 0 when the flash ends so
        // the next flash starts fresh.
        if (flashing) {
            flashFrames++;
            if (flashFrames > 30) {
                flashing = false;
                flashFrames = 0;
            }
        }
    }

    public final void paint(Graphics gfx, int viewX, int viewY) {
        // The fixed position is saved before the base paint and restored after it, so any position
        // change made while drawing does not carry into the next update.
        int tmpXFixed = super.posXFixed;
        int tmpYFixed = super.posYFixed;
        super.paint(gfx, viewX, viewY);
        this.setPosition(tmpXFixed, tmpYFixed);
    }

    // === Private Methods ===

    private void readInput() {
        // A key counts as held when it is newly pressed or still down, so the first frame of a
        // press already moves the player.
        leftHeld = GameCanvas.isKeyPressed(260) || GameCanvas.isKeyHeld(260);
        rightHeld = GameCanvas.isKeyPressed(1032) || GameCanvas.isKeyHeld(1032);
        // pressingForward and pressingBack are relative to the facing: with flag 1 set, left is
        // forward.
        pressingForward = (this.hasFlag(1) && leftHeld) || (!this.hasFlag(1) && rightHeld);
        pressingBack = (this.hasFlag(1) && rightHeld) || (!this.hasFlag(1) && leftHeld);
        // upPressed is a single-frame press. Climbing and ledge moves that use it trigger once per
        // press, not repeatedly while the key stays down.
        upPressed = GameCanvas.isKeyPressed(225);
        downHeld = GameCanvas.isKeyPressed(4098) || GameCanvas.isKeyHeld(4098);
        actionPressed = GameCanvas.isKeyPressed(32);
        guardPressed = GameCanvas.isKeyPressed(128);
        actionHeld = GameCanvas.isKeyHeld(32);
        guardHeld = GameCanvas.isKeyHeld(128);
        interactPressed = GameCanvas.isKeyPressed(262656);
        // Attacking is disabled in water.
        attackHeld = GameCanvas.isKeyHeld(262656) && !Actor.inWater;
    }

    // === Collision ===

    private void updateFloorCheck() {
        // The floor probe samples the tile 15 pixels below the feet. On a slope isOnPlatform
        // decides instead, since tiles under a slope do not describe its surface.
        int groundY = super.mapBox[3];
        boolean standingOnGround = GameCanvas.isFloor(GameCanvas.getTileAt(super.posX, groundY + 1 + 14));
        if (super.slopeFlag) {
            standingOnGround = GameCanvas.isOnPlatform(this);
        }
        // Being near the floor only counts while descending, so a rising jump past a floor does
        // not start the landing state.
        nearLedge = standingOnGround && super.velocityY > 0;
    }

    // === Camera ===

    public static void resetCounters() {
        // Only the combo count and horizontal shake are cleared. shakeFrames keeps running, and
        // updateCamera regenerates shakeX from the amplitude or the default 9 while it does.
        comboCount = 0;
        shakeX = 0;
        shakeAmplitude = 0;
    }

    public final void updateCamera() {
        // A player with no energy leaves the camera where it is.
        if (super.energy <= 0) {
            return;
        }

        GameCanvas screen = MIX.screen;
        // The default view is 40 pixels ahead in the facing direction and 30 pixels above the
        // player.
        int offsetX = 40;
        int offsetY = -30;

        if (this.hasFlag(1)) {
            offsetX = -40;
        }

        // While held by a kind 7 actor the view sits 50 pixels to the right and 14 up, whatever
        // the facing.
        if (grabbedSprite != null && grabbedSprite.kind == 7) {
            offsetX = 50;
            offsetY = -14;
        }

        // Fall states 20 and 21 centre the view on the player; state 30 only removes the
        // horizontal look-ahead.
        if (super.state == 21 || super.state == 20) {
            offsetX = 0;
            offsetY = 0;
        }

        if (super.state == 30) {
            offsetX = 0;
        }

        // A non-zero aim offset replaces the look-ahead entirely, but still keeps the vertical
        // offsetY.
        if (aimOffsetX != 0 || aimOffsetY != 0) {
            screen.setCameraTarget(super.posX + aimOffsetX, super.posY + offsetY + aimOffsetY);
        } else {
            // ease the horizontal look-ahead after a turn
            if (lookAheadBlend > 0) {
                // Eases the look-ahead from the offset saved at the last turn toward the new one
                // as lookAheadBlend counts down from 30. With lookAheadOffset -40, a target of 40
                // and lookAheadBlend 15, the result is -40 + 80*15/30 = 0.
                offsetX = lookAheadOffset + (offsetX - lookAheadOffset) * (30 - lookAheadBlend) / 30;
            }
            screen.setCameraTarget(super.posX + offsetX, super.posY + offsetY);
        }

        // lookAheadBlend loses 5 per frame, so a value of 30 set on a turn lasts six frames. It
        // does not count down while the state is 0, 5 or 17, so the blend holds there until the
        // state changes.
        if (lookAheadBlend > 0 && super.state != 0 && super.state != 5 && super.state != 17) {
            lookAheadBlend -= 5;
            lookAheadOffset = offsetX;
        }

        // On odd frames shakeX is plus the amplitude (9 when none is set), on even frames minus
        // it. On the frame shakeFrames reaches 0 both are reset and the method returns.
        if (shakeFrames > 0) {
            shakeFrames--;
            if (shakeFrames == 0) {
                shakeX = 0;
                shakeAmplitude = 0;
                return;
            }

            if (GameCanvas.frameCount % 2 > 0) {
                shakeX = shakeAmplitude != 0 ? shakeAmplitude : 9;
            } else {
                shakeX = shakeAmplitude != 0 ? -shakeAmplitude : -9;
            }
        }
    }

    private void clampToScreen() {
        int x = super.posX;
        int y = super.posY;
        // The right bound is the camera's maximum X plus the 240-pixel view width.
        int screenW = 240;
        int rightEdge = GameCanvas.cameraMaxX + screenW;
        int leftEdge = GameCanvas.cameraMinX;
        int topEdge = GameCanvas.cameraMinY;

        // With right edge 250, bound 240, posX 245 and a right-edge offset of 5, x becomes 240 - 5
        // = 235 and the right edge lands on 240.
        if (super.mapBox[2] > rightEdge) {
            x = rightEdge - (super.mapBox[2] - super.posX);
        }
        if (super.mapBox[0] < leftEdge) {
            // With left edge -3, posX 5 and bound 0, x becomes 5 - (-3) + 0 = 8, putting the left
            // edge at 0. Both tests run, so the left bound wins when the player is wider than the
            // range.
            x = super.posX - super.mapBox[0] + leftEdge;
        }
        // The top is clamped only in ladder-moving state 18, so climbing cannot carry the player
        // above cameraMinY.
        if (super.mapBox[1] < topEdge && super.state == 18) {
            y = super.posY - super.mapBox[1] + topEdge;
        }

        this.moveTo(x, y);
    }

    // === State Machines ===

    private void updateBasicStates() {
        // blockedAhead is refreshed for attack states 23 to 25 before think calls updateSpeeds, so
        // the lunge stops on the frame the nearest trigger is touched.
        checkBlockedAhead(58, 16);

        // State 10 falls on with gravity 1792 once flag 16 is set; landing kills the player if the
        // fall exceeded 160 pixels and otherwise returns to standing.
        if (super.state == 10) {
            if (this.hasFlag(16)) {
                setState(8, 8);
                super.accelY = 1792;
            }

            if (super.landed || blockingSprite != null) {
                if (fallDistance > 10240 * 4) {
                    super.energy = 0;
                    changeState(135);
                } else {
                    setState(0, 0);
                }
            }
        } else if (super.state == 48) {
            // State 48 returns to the ladder idle state 17 when flag 16 is set.
            if (this.hasFlag(16)) {
                setState(17, 17);
            }
        } else if (super.state == 12) {
            // Each of these states first checks support; when fallIfUnsupported switches to
            // falling, nothing else runs for that state.
            if (!fallIfUnsupported() && this.hasFlag(16)) {
                setState(2, 2);
            }
        } else if (super.state == 23) {
            // 23, 24 and 25 form a chain through trySetState: a press during 23 queues 24, and a
            // press during 24 queues 25. Without a queued press each step returns to the state
            // given as its argument, here 0.
            if (!fallIfUnsupported()) {
                trySetState(24, 0);
            }
        } else if (super.state == 24) {
            if (!fallIfUnsupported()) {
                trySetState(25, 0);
            }
        } else if (super.state == 25) {
            if (!fallIfUnsupported() && this.hasFlag(16)) {
                setState(0, 0);
            }
        } else if (super.state == 26) {
            // 26 leads to 27 with argument 28.
            if (!fallIfUnsupported() && this.hasFlag(16)) {
                setState(27, 28);
            }
        } else if (super.state == 27) {
            // In 27, releasing the attack key before flag 16 drops into state 23; flag 16 moves on
            // to 28.
            if (!this.hasFlag(16)) {
                if (!attackHeld) {
                    setState(23, 0);
                }
            } else {
                setState(28, 29);
            }
        } else if (super.state == 28) {
            // 28 holds while the attack key is down and moves to 29 on release.
            if (!fallIfUnsupported() && !attackHeld) {
                setState(29, 29);
            }
        } else if (super.state == 29) {
            // 29 plays its sound on animation frame 4 and shakes 9 pixels each way on every later
            // frame until flag 16, when resetCounters clears the shake.
            int frame = super.animIndex;
            if (frame == 4) {
                GameCanvas.playSound(-1);
            }
            if (frame > 4) {
                if (GameCanvas.frameCount % 2 > 0) {
                    shakeX = 9;
                } else {
                    shakeX = -9;
                }
            }
            if (this.hasFlag(16)) {
                resetCounters();
                setState(0, 0);
            }
        } else if (super.state == 30) {
            // In state 30 flash pulses on the first tick of each animation frame listed in
            // levelSteps and is off otherwise.
            if (GameCanvas.contains(super.animIndex, levelSteps) && super.animTick == 0) {
                GameCanvas.flash = true;
            } else {
                GameCanvas.flash = false;
            }

            if (fallIfUnsupported()) {
                GameCanvas.flash = false;
            } else if (this.hasFlag(16)) {
                GameCanvas.flash = false;
                setState(0, 0);
            }
        } else if (super.state == 127) {
            // At the end of 127 the switch starts: tickTimer is zeroed for the press count, 128
            // begins, and a kind 5 actor is spawned whose index goes into bubbleIndex. Until then
            // input is only queued through handleSwitching(false).
            if (this.hasFlag(16)) {
                super.tickTimer = 0;
                changeState(128);
                bubbleIndex = Actor.spawnActorAt(5, super.posX, super.posY, 0, 26);
            } else {
                // Passing false only records the requested state in lastActionArg.
                handleSwitching(false);
            }
        } else if (super.state == 128) {
            // In 128 handleSwitching carries out the chosen action.
            handleSwitching(true);
        } else if (super.state == 132 || super.state == 133) {
            // 132 and 133 return to standing on flag 16; 133 also turns the player around.
            if (this.hasFlag(16)) {
                if (super.state == 133) {
                    this.setFlag(1, !this.hasFlag(1));
                }
                setState(0, 0);
            }
        } else if (super.state == 129) {
            // 129 goes back to 128 and adds one to tickTimer. handleSwitching acts on the press
            // after tickTimer has reached 2.
            if (this.hasFlag(16)) {
                changeState(128);
                super.tickTimer++;
            }
        } else if (super.state == 130) {
            if (this.hasFlag(16)) {
                changeState(0);
            }
        } else if (super.state == 131) {
            if (this.hasFlag(16)) {
                changeState(0);
            }
        } else if (super.state == 126) {
            // 126 falls on with gravity 1792 once flag 16 is set.
            if (this.hasFlag(16)) {
                changeState(8);
                super.accelY = 1792;
            }
        }

        // The latch cycle is advanced for every basic state after its handling.
        updateLatch();
    }

    // Buffers the follow-up combo state while the current animation plays.
    private void trySetState(int state, int arg) {
        // Once flag 16 is set, the queued state in lastActionArg is started with this step's
        // argument. If no press was queued, lastActionArg still holds the current state's own
        // argument, so setState(23, 0) later ends in setState(0, 0).
        if (this.hasFlag(16)) {
            // A queued 31 needs a live helper. Without one it falls back to the argument; with
            // one, the helper is triggered with false and 31 starts.
            if (lastActionArg == 31) {
                if (!hasHelper()) {
                    lastActionArg = arg;
                } else {
                    helperSprite.trigger(false);
                }
            }
            // A queued 33 without a live helper falls back to the argument.
            if (lastActionArg == 33 && !hasHelper()) {
                lastActionArg = arg;
            }
            setState(lastActionArg, arg);
        } else if (super.prevState != 27) {
            // While the animation runs, an interact press queues the next chain state. For
            // example, pressing during 23 sets lastActionArg to 24.
            if (interactPressed) {
                lastActionArg = state;
            }
            // With a helper in reach, holding toward the facing queues 33 and holding away queues
            // 31; these override a queued chain state.
            if ((leftHeld || rightHeld) && findNearbyHelper()) {
                if ((this.hasFlag(1) && leftHeld) || (!this.hasFlag(1) && rightHeld)) {
                    lastActionArg = 33;
                }
                if ((this.hasFlag(1) && rightHeld) || (!this.hasFlag(1) && leftHeld)) {
                    lastActionArg = 31;
                }
            }
        }
    }

    private void handleSwitching(boolean execute) {
        if (Actor.checkKey0()) {
            return;
        }

        // Direction keys choose an action relative to the facing: forward asks the companion for
        // action 1 (state 132), backward for action 2 (state 133). With execute false the request
        // is only queued in lastActionArg.
        if (leftHeld || rightHeld) {
            if ((this.hasFlag(1) && leftHeld) || (!this.hasFlag(1) && rightHeld)) {
                if (companion.isActionAllowed(1)) {
                    // The forward action plays a sound first only when the companion has no energy
                    // left.
                    if (execute) {
                        if (companion.energy <= 0) {
                            GameCanvas.playSound(-1);
                        }
                        setState(132, 0);
                        companion.performAction(1);
                    } else {
                        lastActionArg = 132;
                    }
                }
            } else if ((this.hasFlag(1) && rightHeld) || (!this.hasFlag(1) && leftHeld)) {
                if (companion.isActionAllowed(2)) {
                    if (execute) {
                        GameCanvas.playSound(-1);
                        setState(133, 0);
                        companion.performAction(2);
                    } else {
                        lastActionArg = 133;
                    }
                }
            }

            // Any direction press releases the bubble actor and clears bubbleIndex, even when the
            // companion refuses the action.
            if (bubbleIndex != -1) {
                Actor.actors[bubbleIndex].releaseSub();
                bubbleIndex = -1;
            }
        } else if (interactPressed && companion.isActionAllowed(3) && execute) {
            // tickTimer counts interact presses across the 128 and 129 loop. The press after it
            // reaches 2 resolves the exchange: action 5 with state 131 if the companion has energy
            // and allows it, otherwise action 4 with state 130.
            if (super.tickTimer == 2) {
                super.tickTimer = 0;

                if (companion.hasEnergy() && companion.isActionAllowed(5)) {
                    changeState(131);
                    companion.performAction(5);
                } else {
                    GameCanvas.playSound(-1);
                    changeState(130);
                    companion.performAction(4);
                }

                if (bubbleIndex != -1) {
                    Actor.actors[bubbleIndex].releaseSub();
                    bubbleIndex = -1;
                }
            } else {
                // Earlier presses run action 3 and play state 129, which adds one to tickTimer
                // when it ends.
                changeState(129);
                companion.performAction(3);
            }
        }
    }

    private void updateLadderStates() {
        if (Actor.checkKey0()) {
            return;
        }

        // The ladder reads its own key tests here instead of readInput, so up, down and the
        // alternate side keys count whether newly pressed or held.
        boolean climbUpKey = GameCanvas.isKeyPressed(225) || GameCanvas.isKeyHeld(225);
        boolean leftKey = GameCanvas.isKeyPressed(32) || GameCanvas.isKeyHeld(32);
        boolean rightKey = GameCanvas.isKeyPressed(128) || GameCanvas.isKeyHeld(128);
        boolean climbDownKey = GameCanvas.isKeyPressed(14338) || GameCanvas.isKeyHeld(14338);
        boolean leftAltKey = GameCanvas.isKeyPressed(2048) || GameCanvas.isKeyHeld(2048);
        boolean rightAltKey = GameCanvas.isKeyPressed(8192) || GameCanvas.isKeyHeld(8192);

        // 16 is the mount step: when flag 16 is set the player faces right and moves to idle 17.
        if (super.state == 16) {
            if (this.hasFlag(16)) {
                this.setFlag(1, false);
                setState(17, 17);
                ladderSlide = false;
            }
        } else if (super.state == 17) {
            // Leaving the ladder area from idle starts a fall with gravity.
            if (!Actor.onLadder) {
                setState(8, 8);
                super.accelY = 1792;
                ladderSlide = false;
            }

            // ladderSlide is a short grace period after a hit on the ladder (set with
            // ladderSlideFrames 2 in state 36). During it the player slides down at 1208 units per
            // frame and ladder input is ignored.
            if (ladderSlide) {
                ladderSlideFrames--;
                if (ladderSlideFrames < 0) {
                    ladderSlide = false;
                }

                if (super.landed) {
                    setState(0, 0);
                    ladderSlide = false;
                }
            } else {
                // Any direction key, or down, starts moving state 18; up only does so while still
                // on the ladder.
                if (leftHeld || rightHeld || climbDownKey) {
                    setState(18, 19);
                }

                if (climbUpKey && Actor.onLadder) {
                    setState(18, 19);
                }
            }
        } else if (super.state == 18) {
            // A blocked ladder drops the player at once, skipping the rest of this frame's ladder
            // handling.
            if (Actor.ladderBlocked) {
                setState(8, 8);
                super.accelY = 1792;
                return;
            }

            // With no ladder key held the player stops and returns to idle 17.
            if (!leftHeld && !rightHeld && !climbUpKey && !climbDownKey) {
                setState(17, 17);
            }

            // Past the ladder area, up stops the climb. Then the top of the ladder starts the
            // climb-off 19, and the end of the ladder without a continuation starts a fall.
            if (!Actor.onLadder && climbUpKey) {
                setState(17, 17);
            }

            if (!Actor.onLadder) {
                if (Actor.ladderTopReached) {
                    setState(19, 19);
                } else if (!Actor.ladderContinues) {
                    setState(8, 8);
                    super.accelY = 1792;
                }
            }

            // Touching ground while moving on the ladder returns to standing.
            if (super.landed) {
                setState(0, 0);
            }
        } else if (super.state == 47) {
            // 47 is the catch from a fall; it ends in idle 17 facing right.
            if (this.hasFlag(16)) {
                this.setFlag(1, false);
                changeState(17);
                ladderSlide = false;
            }
        } else if (super.state == 19) {
            // 19 finishes by lifting the player 12 * 1152 = 13824 fixed units, 54 pixels, before
            // standing.
            if (this.hasFlag(16)) {
                this.setFlag(1, false);
                this.setPosition(super.posXFixed, super.posYFixed - 12 * 1152);
                setState(0, 0);
            }
        }

        // On the ladder, left or right turn the player and restart the camera easing.
        if (super.state == 17 || super.state == 18) {
            if (leftHeld) {
                this.setFlag(1, true);
                lookAheadBlend = 30;
            }

            if (rightHeld) {
                this.setFlag(1, false);
                lookAheadBlend = 30;
            }

            // tryAttackPartner returns 0 when no nearby partner is grabbed or stomped; only then
            // does interact play the in-place attack 48, after turning toward the nearest trigger
            // within 58 pixels across and 70 up or down.
            if (interactPressed && tryAttackPartner() == 0) {
                faceNearestTarget(58, 70);
                setState(48, 48);
            }
        }

        // Ladder motion is rebuilt every frame in 18: 1074 sideways (left wins when both are held)
        // and 1208 up or down, with up taking priority. Without keys the player holds still.
        if (super.state == 18) {
            super.velocityY = 0;
            super.velocityX = 0;
            if (!leftHeld && !leftKey && !leftAltKey) {
                if (rightHeld || rightKey || rightAltKey) {
                    super.velocityX = 1074;
                }
            } else {
                super.velocityX = -1074;
            }

            if (climbUpKey) {
                super.velocityY = -1208;
            } else if (climbDownKey) {
                super.velocityY = 1208;
            }
        } else if (super.state == 17) {
            // In idle 17 the only motion is the post-hit slide down at 1208.
            if (ladderSlide) {
                super.velocityY = 1208;
            }
        }

    }

    private int tryAttackPartner() {
        Actor partner;
        // Looks for a live kind 2 actor with findNearbyOfKind. A positive result also states the
        // outcome: 3 grab, 1 stomp from below, 2 stomp from above.
        if ((partner = this.findNearbyOfKind(2, 25 * 1024)) != null && partner.hasEnergy()) {
            int dx = super.posXFixed - partner.posXFixed;
            // Within 2560 fixed units (10 pixels) vertically and 15360 (60 pixels) horizontally
            // the partner is seized: the player enters 138, the partner enters 38, faces the
            // player and is moved onto the player's position.
            if (Math.abs(super.posYFixed - partner.posYFixed) <= 2560
                    && Math.abs(dx) <= 15360) {
                targetSprite = partner;
                this.setTarget(targetSprite);
                targetSprite.setFlag(1, targetSprite.posX < super.posX);
                this.changeState(138);
                targetSprite.changeState(38);
                targetSprite.moveTo(super.posX, super.posY);
                return 3;
            }

            // This is only reached when the vertical gap exceeds 10 pixels. A horizontal distance
            // of at most 2560 units (10 pixels) and a gap of at most 5 pixels between facing edges
            // then start a stomp that sets the partner's energy to 0.
            if (Math.abs(dx) <= 2 * 1280) {
                short selfTop = super.mapBox[1];
                short selfBottom = super.mapBox[3];
                short partnerTop = partner.mapBox[1];
                short partnerBottom = partner.mapBox[3];

                // The player's top lies just below the partner's bottom: the player uses 136 and
                // the partner falls in 36.
                if (selfTop > partnerBottom && selfTop - partnerBottom <= 5) {
                    GameCanvas.playSound(-1);
                    changeState(136);
                    partner.changeState(36);
                    partner.accelY = 1792;
                    partner.energy = 0;
                    return 1;
                }

                // The partner's top lies just below the player's feet: the player uses 137 and the
                // partner falls in 37.
                if (partnerTop > selfBottom && partnerTop - selfBottom <= 5) {
                    GameCanvas.playSound(-1);
                    changeState(137);
                    partner.changeState(37);
                    partner.accelY = 1792;
                    partner.energy = 0;
                    return 2;
                }
            }
            return 0;
        }

        return 0;
    }

    private void updateAttackStates() {
        // Drives the grab started by tryAttackPartner, moving the player and targetSprite through
        // paired states. targetSprite must be non-null in 138 to 140.
        switch (super.state) {
            case 136:
            case 137:
                if (this.hasFlag(16)) {
                    this.changeState(17);
                }
                break;
            case 138:
                if (this.hasFlag(16)) {
                    this.changeState(139);
                    targetSprite.changeState(39);
                }
                break;
            case 139:
                // Each interact press in 139 either strikes (140 and 40) or, once the target has
                // no energy, ends the grab: the player returns to ladder idle 17, the target
                // enters 41 and is released.
                if (interactPressed) {
                    if (targetSprite.hasEnergy()) {
                        this.changeState(140);
                        targetSprite.changeState(40);
                    } else {
                        this.changeState(17);
                        GameCanvas.playSound(-1);
                        targetSprite.changeState(41);
                        targetSprite = null;
                    }
                }
                break;
            case 140:
                // Each strike in 140 deals 20 damage through Enemy.takeDamage, so targetSprite
                // must be an Enemy here, then returns to 139.
                if (this.hasFlag(16)) {
                    ((Enemy) targetSprite).takeDamage(20);
                    this.changeState(139);
                    targetSprite.changeState(39);
                }
                break;
            default:
                break;
        }
    }

    private void updateLedgeStates() {
        // In hang state 13, up starts climb 15 and down drops with gravity. tickTimer 2 keeps the
        // ledge and grab probes from catching the player again for the next few frames.
        if (super.state == 13) {
            if (upPressed) {
                setState(15, 0);
            }

            if (downHeld) {
                setState(8, 0);
                super.accelY = 1792;
                super.tickTimer = 2;
            }
        } else if (super.state == 14) {
            // 14 is the catch animation and settles into hang 13.
            if (this.hasFlag(16)) {
                setState(13, 13);
            }
        } else if (super.state == 15) {
            // During the climb the camera aim moves 7 pixels per frame diagonally up and forward.
            aimOffsetX += this.hasFlag(1) ? -7 : 7;
            aimOffsetY -= 7;

            if (this.hasFlag(16)) {
                aimOffsetX = 0;
                aimOffsetY = 0;

                if (this.hasFlag(1)) {
                    // At the end of the climb the player is moved 10 * 1152 = 11520 fixed units
                    // (45 pixels) forward and 11 * 1024 = 11264 (44 pixels) up, onto the ledge,
                    // and stands.
                    this.setPosition(super.posXFixed - 10 * 1152, super.posYFixed - 11 * 1024);
                } else {
                    this.setPosition(super.posXFixed + 10 * 1152, super.posYFixed - 11 * 1024);
                }

                setState(0, 0);
            }

        }
    }

    private void updateFreeStates() {
        // The probes refresh the shared grab, rail and ladder flags that every airborne branch
        // below reads, so they must run before the tests.
        this.probeHands();
        this.probeRail();
        this.probeLadders();
        // tickTimer counts down each frame. Setting it to 2 on entry makes the checks below ignore
        // ladder, ledge and grab point triggers for the first frames after leaving a hold.
        super.tickTimer--;

        // A ladder catches the player from any airborne state unless the fall has already gone
        // past the fatal distance.
        if (Actor.onLadder && !isFallingTooLong()) {
            this.checkLedgeRoom(!this.hasFlag(1), 66, 1);
            setState(47, 19);
        }

        if (super.state == 6) {
            // During jump 6, a ceiling grab point or rail overhead catches the player once the
            // tickTimer guard has run out.
            if (Actor.grabAbove && super.tickTimer < 0) {
                this.alignVertical();
                this.moveTo(Actor.ceilX, Actor.ceilY);
                changeState(68);
            }

            if (Actor.railAbove && super.tickTimer < 0) {
                this.setAnim(83, -1, 1);
                this.syncState();
                // Raises the player so its top sits on the 16-pixel grid: a top at 37 has 37 % 16
                // = 5, so posY moves up 5 and the top becomes 32.
                this.moveTo(super.posX, super.posY - super.mapBox[1] % 16);
            }

            // A ledge grab is not allowed straight after letting go of hang 13; with room to climb
            // the player goes to 64 at edgeY + 47, otherwise to catch 14 at ledgeY.
            if (Actor.ledgeGrab && super.prevState != 13) {
                this.checkLedgeRoom(!this.hasFlag(1), 65, 0);
                if (Actor.climbUpFlag) {
                    this.changeState(64);
                    this.moveTo(super.posX, Actor.edgeY + 47);
                } else {
                    setState(14, 15);
                    this.moveTo(super.posX, Actor.ledgeY);
                }
            } else {
                if (leftHeld || actionHeld) {
                    this.setFlag(1, true);
                }

                if (rightHeld || guardHeld) {
                    this.setFlag(1, false);
                }
            }

            // Interact in the air starts state 10, and the end of the jump animation turns into
            // fall 8; both switch gravity on.
            if (interactPressed) {
                this.setFlag(128, true);
                setState(10, 10);
                super.accelY = 1792;
            }

            if (this.hasFlag(16)) {
                this.setFlag(128, true);
                setState(8, 9);
                super.accelY = 1792;
            }

            // Key 4098 starts the return drop 122 for 5 currentEnergy. Without enough energy the
            // shortage message is shown for 80 frames. Either way this frame's handling ends.
            if (GameCanvas.isKeyPressed(4098)) {
                if (this.currentEnergy >= 5) {
                    this.currentEnergy -= 5;
                    this.changeState(122);
                    return;
                }
                GameCanvas.energyMessageTimer = 80;
                return;
            }

        } else if (super.state == 8) {
            // Holding against the facing while falling turns the player, and moveActor runs again
            // at once with the new facing.
            if ((leftHeld || actionHeld) && !this.hasFlag(1) || (rightHeld || guardHeld) && this.hasFlag(1)) {
                this.setFlag(1, !this.hasFlag(1));
                this.moveActor();
            }

            if (Actor.grabAbove && super.tickTimer < 0) {
                this.alignVertical();
                this.moveTo(Actor.ceilX, Actor.ceilY);
                changeState(68);
            }

            if (Actor.railAbove && super.tickTimer < 0) {
                this.setAnim(83, -1, 1);
                this.syncState();
                this.moveTo(super.posX, super.posY - super.mapBox[1] % 16);
            }

            if (Actor.railEndAtHead && super.tickTimer < 0) {
                boolean clear = true;

                // The rail-end catch at head height is refused if any kind 2 trigger overlaps the
                // player horizontally with a posY less than 200 pixels below the player's.
                for (int i = 0; i < Actor.triggerCount; i++) {
                    Actor obj;
                    if ((obj = Actor.triggerActors[i]).kind == 2
                            && obj.mapBox[0] <= super.mapBox[2]
                            && obj.mapBox[2] >= super.mapBox[0]
                            && obj.posY - super.posY < 200) {
                        clear = false;
                        break;
                    }
                }

                if (clear) {
                    this.setAnim(90, -1, 1);
                    this.syncState();
                    this.moveTo(Actor.railEndX, super.posY - super.mapBox[1] % 16);
                }
            }

            // A rail end at the feet catches the player and aligns the feet to the 16-pixel grid.
            if (Actor.railEndAtFeet && super.tickTimer < 0) {
                this.setAnim(94, -1, 3);
                this.syncState();
                this.moveTo(Actor.railEndX, super.posY - super.mapBox[3] % 16);
            }

            // The ledge grab happens only once the tickTimer guard has run out. checkLedgeRoom may
            // clear ledgeGrab, so it is checked again.
            if (Actor.ledgeGrab && !isFallingTooLong() && blockingSprite == null) {
                this.checkLedgeRoom(!this.hasFlag(1), 65, 0);

                if (!Actor.ledgeGrab) {
                    return;
                }

                if (super.tickTimer < 0) {
                    if (Actor.climbUpFlag) {
                        this.changeState(64);
                        this.moveTo(super.posX, Actor.edgeY + 47);
                    } else {
                        setState(14, 15);
                        this.moveTo(super.posX, Actor.ledgeY);
                    }
                }
            } else {
                if (leftHeld || actionHeld) {
                    this.setFlag(1, true);
                }

                if (rightHeld || guardHeld) {
                    this.setFlag(1, false);
                }
            }

            // A ledge overhead while falling starts climb 15 directly.
            if (Actor.ledgeAbove) {
                setState(15, 0);
            }

            // Passing a drop point in mid-air starts the controlled fall 20, unless the fall is
            // already fatal.
            if (Actor.canDropDown && !super.landed && !isFallingTooLong()) {
                setState(20, 21);
            }

            if (interactPressed) {
                this.setFlag(128, true);
                setState(10, 10);
                super.accelY = 1792;
            }

            // Ground within 15 pixels below starts landing 9 early; a fall past 160 pixels kills
            // instead.
            if (nearLedge && !super.landed && super.state != 14) {
                if (fallDistance > 10240 * 4) {
                    super.energy = 0;
                    changeState(135);
                } else {
                    setState(9, 0);
                    super.accelY = 1792;
                }
            }

            // On touchdown, a slidable slope starts a slide; otherwise the landing animation 9
            // plays. The fatal distance check applies here as well.
            if (super.landed || blockingSprite != null) {
                if (fallDistance > 10240 * 4) {
                    super.energy = 0;
                    changeState(135);
                } else {
                    if (canSlide()) {
                        startSlide();
                    } else {
                        this.setAnim(9, -1, 3);
                    }
                }
            }

            // Dropping from rail states 90 or 94 onto a kind 2 trigger starts the finishing
            // sequence 102: the player lines up on it, faces it, puts it into state 17, gets two
            // follow-up strikes and shakes the view for 8 frames.
            if ((super.prevState == 90 || super.prevState == 94) && findOverlappingTarget()) {
                this.setFlag(128, true);
                this.changeState(102);
                super.velocityX = 0;
                this.moveTo(targetSprite.posX, super.posY);
                this.setFlag(1, !targetSprite.hasFlag(1));
                targetSprite.changeState(17);
                attacksLeft = 2;
                shakeFrames = 8;
                return;
            }

            // Same energy-costing return drop as in jump 6.
            if (GameCanvas.isKeyPressed(4098)) {
                if (this.currentEnergy >= 5) {
                    this.currentEnergy -= 5;
                    this.changeState(122);
                    return;
                }
                GameCanvas.energyMessageTimer = 80;
                return;
            }

        } else if (super.state == 9) {
            // Landing 9 stops all motion once supported; a direction key or the end of the
            // animation returns to standing.
            if (super.landed || blockingSprite != null) {
                super.accelY = 0;
                super.velocityX = 0;
                super.velocityY = 0;

                if (leftHeld || rightHeld) {
                    this.changeState(0);
                }
            }

            if (this.hasFlag(16)) {
                this.changeState(0);
            }
        } else if (super.state == 7) {
            // 7 is the thrown state from detachFrom; it turns into fall 8 with gravity at the end
            // of its animation.
            if (this.hasFlag(16)) {
                this.setFlag(128, true);
                setState(8, 9);
                super.accelY = 1792;
            }

            // The return drop can also start from 7, but here the handler does not stop after
            // starting it.
            if (GameCanvas.isKeyPressed(4098)) {
                if (this.currentEnergy >= 5) {
                    this.currentEnergy -= 5;
                    changeState(122);
                    return;
                }
                GameCanvas.energyMessageTimer = 80;
            }
        }
    }

    private void updateReturnStates() {
        // 122 winds up; on flag 16 it drops at 895 with gravity and arms the latch if it is not
        // already armed.
        if (super.state == 122) {
            if (this.hasFlag(16)) {
                this.changeState(123);
                super.velocityY = 895;
                super.accelY = 1792;

                if (!latchedOnce) {
                    latchedOnce = true;
                    fallingLatch = false;
                }
            }
        } else if (super.state == 123) {
            // Landing from 123 kills when the drop exceeded 160 pixels, otherwise plays 124 with a
            // sound. It also closes the latch cycle, clearing flashing unless fallingLatch was
            // set.
            if (super.landed || blockingSprite != null) {
                if (fallDistance > 10240 * 4) {
                    super.energy = 0;
                    changeState(135);
                } else {
                    GameCanvas.playSound(-1);
                    changeState(124);
                }

                latchedOnce = false;
                if (!fallingLatch) {
                    flashing = false;
                }
            }
        } else if (super.state == 124) {
            // The impact shakes the view for 5 frames when the animation reaches frame 1.
            if (super.animIndex == 1) {
                shakeFrames = 5;
            }

            if (this.hasFlag(16)) {
                this.changeState(0);
            }
        }

    }

    private void updateLowStates() {
        // These ground states need support (landed, a blocking sprite or a slope); without it the
        // player falls, and nothing else runs this frame.
        if (!super.landed && blockingSprite == null && !super.slopeFlag) {
            this.setState(8, 8);
            super.accelY = 1792;
            return;
        }

        if (super.state == 4) {
            // Walk 4 ends in 5 when no direction is held or the held direction is against the
            // facing.
            if ((!leftHeld && !rightHeld) || (rightHeld && this.hasFlag(1)) || (leftHeld && !this.hasFlag(1))) {
                this.setState(5, 0);
            }

            // Up, action or guard either grabs a ledge overhead or plays animation 6 with a start
            // value chosen by the facing.
            if (upPressed || actionPressed || guardPressed) {
                if (Actor.ledgeAbove) {
                    this.setState(14, 15);
                    this.moveTo(super.posX, Actor.ledgeY);
                } else {
                    this.setAnim(6, this.hasFlag(1) ? 0 : 2, -1);
                }
            }

            // Interact starts attack 23, otherwise holding the attack key starts 26; a later
            // setState in the same frame, such as a slide, replaces it.
            if (interactPressed) {
                this.setState(23, 0);
            } else if (attackHeld) {
                this.setState(26, 26);
            }

            if (canSlide() && downHeld) {
                startSlide();
            }

        } else if (super.state == 5) {
            // From 5 the player returns to standing when flag 16 is set, but down starts crouch 1
            // and an attack replaces that.
            if (this.hasFlag(16)) {
                this.setState(0, 0);
            }

            if (upPressed || actionPressed || guardPressed) {
                if (Actor.ledgeAbove) {
                    this.setState(14, 15);
                    this.moveTo(super.posX, Actor.ledgeY);
                } else {
                    this.setAnim(6, this.hasFlag(1) ? 0 : 2, -1);
                }
            }

            if (downHeld) {
                this.setState(1, 2);
            }

            if (interactPressed) {
                faceNearestTarget(58, 16);
                this.setState(23, 0);
            } else if (attackHeld) {
                this.setState(26, 26);
            }

            if (canSlide() && downHeld) {
                startSlide();
            }
        } else if (super.state == 11) {
            // Crawl 11 returns to crouch 2 when no direction is held or the held one is against
            // the facing.
            if ((!leftHeld && !rightHeld) || rightHeld && this.hasFlag(1) || leftHeld && !this.hasFlag(1)) {
                setState(2, 2);
            }

            // At the end of a crawl cycle, still holding forward (raw held keys 1032 and 260)
            // starts 125 at 2685 fixed units in the facing direction.
            if (this.hasFlag(16)) {
                if ((GameCanvas.isKeyHeld(1032) && !this.hasFlag(1)) || (GameCanvas.isKeyHeld(260) && this.hasFlag(1))) {
                    this.changeState(125);
                    super.velocityX = this.hasFlag(1) ? -2685 : 2685;
                }
            }

            // Standing up from a crawl needs crouchAllowed.
            if (upPressed && Actor.crouchAllowed) {
                setState(3, 0);
            }

            if (interactPressed) {
                setState(12, 12);
            }
        } else if (super.state == 125) {
            // Interact in 125 costs 5 currentEnergy and launches 126 upward at -7160 with gravity.
            // Without enough energy the shortage message shows. Either way the rest of this frame
            // is skipped.
            if (interactPressed) {
                if (this.currentEnergy >= 5) {
                    this.currentEnergy -= 5;
                    this.changeState(126);
                    super.velocityY = -7160;
                    super.accelY = 1792;
                } else {
                    GameCanvas.energyMessageTimer = 80;
                }
                return;
            }

            // When 125 ends, still holding forward restarts it at the same speed; otherwise the
            // player goes back to crouch 2.
            if (this.hasFlag(16)) {
                if ((GameCanvas.isKeyHeld(1032) && !this.hasFlag(1)) || (GameCanvas.isKeyHeld(260) && this.hasFlag(1))) {
                    this.changeState(125);
                    super.velocityX = this.hasFlag(1) ? -2685 : 2685;
                    return;
                }
                this.changeState(2);
            }
        }
    }

    private void updateFallStates() {
        // The controlled fall 20 hands over to 21 moving down at 2416 once flag 16 is set.
        if (super.state == 20) {
            if (this.hasFlag(16)) {
                this.setState(21, 21);
                super.velocityY = 2416;
            }
        } else if (super.state == 21 && (super.landed || blockingSprite != null)) {
            // 21 ends only on support, returning to standing.
            this.setState(0, 0);
        }
    }

    private void updateClimbStates() {
        // 64 plays the climb onto the edge, then waits in 65.
        if (super.state == 64) {
            if (this.hasFlag(16)) {
                changeState(65);
            }
        } else if (super.state == 65) {
            // Action while facing right or guard while facing left jumps away from the wall into
            // state 6.
            if (actionPressed && !this.hasFlag(1) || guardPressed && this.hasFlag(1)) {
                setState(6, 8);
                return;
            }

            // Up climbs: with room above it launches 66 at -6656 (26 pixels per frame), otherwise
            // it uses the ledge climb 15.
            if (upPressed) {
                if (Actor.climbUpFlag) {
                    changeState(66);
                    super.velocityY = -6656;
                } else {
                    changeState(15);
                }
            } else if (downHeld) {
                // Down lets go with gravity, and tickTimer 2 keeps the ledge probes from catching
                // again at once.
                setState(8, 8);
                super.accelY = 1792;
                super.tickTimer = 2;
            }
        } else if (super.state == 66) {
            if (this.hasFlag(16)) {
                this.setFlag(128, true);
                changeState(67);
                // The launch continues as 67 with the lighter gravity 512.
                super.accelY = 512;
            }
        } else if (super.state == 67) {
            // While rising in 67 the hand probe looks for a ledge to catch or a ceiling grab
            // point.
            this.probeHands();

            if (Actor.ledgeGrab) {
                if (Actor.climbUpFlag) {
                    changeState(64);
                    this.moveTo(super.posX, Actor.edgeY + 47);
                } else {
                    setState(14, 15);
                    this.moveTo(super.posX, Actor.ledgeY);
                }
            } else if (Actor.grabAbove) {
                this.alignVertical();
                this.moveTo(Actor.ceilX, Actor.ceilY);
                changeState(68);
            }
        }

    }

    private void updateGrabPointStates() {
        // tickTimer counts down every frame here, so a value of 2 set when leaving lets the
        // re-grab test in 71 pass on the third frame afterwards (1, 0, then -1).
        super.tickTimer--;
        this.probeHands();

        // 68 is the catch animation and settles into hanging 69.
        if (super.state == 68) {
            if (this.hasFlag(16)) {
                changeState(69);
            }
        } else if (super.state == 69) {
            // Pressing against the facing turns the player and probes the hands again for the new
            // side.
            if ((leftHeld || actionPressed) && !this.hasFlag(1) || (rightHeld || guardPressed) && this.hasFlag(1)) {
                this.setFlag(1, !this.hasFlag(1));
                this.probeHands();
            }

            // Up or any direction starts the swing 70.
            if (upPressed || leftHeld || rightHeld) {
                changeState(70);
            }
        } else if (super.state == 70) {
            if (this.hasFlag(16)) {
                this.setFlag(128, true);

                // At the end of the swing the player flies off at 3222 in the facing direction,
                // either toward a grab point ahead (71) or in a plain fall.
                if (Actor.grabAhead) {
                    changeState(71);
                } else {
                    changeState(8);
                    super.accelY = 1792;
                }

                super.velocityX = this.hasFlag(1) ? -3222 : 3222;
                super.tickTimer = 2;
            }
        } else if (super.state == 71) {
            // 71 catches the next grab point once the guard has run out.
            if (Actor.grabAbove && super.tickTimer < 0) {
                this.moveTo(Actor.ceilX, Actor.ceilY);
                changeState(68);
            }
        }
    }

    private void updateRailStates() {
        // tickTimer counts down for the railEndAtFeet guard in 96.
        super.tickTimer--;
        // The rail probe runs before the switch so every state reads this frame's hangBlocked,
        // hangTransition and rail-end flags.
        this.probeRail();

        switch (super.state) {
            case 79:
                // Pressing any key against the facing turns the player and probes the rail again
                // for the new side.
                if ((leftHeld || actionPressed || actionHeld) && !this.hasFlag(1)
                        || (rightHeld || guardPressed || guardHeld) && this.hasFlag(1)) {
                    this.setFlag(1, !this.hasFlag(1));
                    this.probeRail();
                }

                // A direction key moves along the rail (81 at 2148) unless blocked; at a
                // transition point the player is lined up on hangX and animation 88 plays instead.
                if ((leftHeld || rightHeld) && !Actor.hangBlocked) {
                    if (Actor.hangTransition) {
                        this.setAnim(88, -1, 1);
                        this.moveTo(Actor.hangX, super.posY);
                    } else {
                        changeState(81);
                        super.velocityX = this.hasFlag(1) ? -2148 : 2148;
                    }
                }

                // Without action or guard, up starts 84 and down drops with the re-grab guard;
                // with either of those keys pressed the player jumps off the rail into 6 at -4117.
                if (!actionPressed && !guardPressed) {
                    if (upPressed) {
                        changeState(84);
                        return;
                    }
                    if (downHeld) {
                        changeState(8);
                        super.accelY = 1792;
                        super.tickTimer = 2;
                        return;
                    }
                    break;
                }

                changeState(6);
                super.accelY = 1792;
                super.velocityX = this.hasFlag(1) ? -2148 : 2148;
                super.velocityY = -4117;
                return;

            case 80:
                if (Actor.hangTransition) {
                    this.setAnim(88, -1, 1);
                    this.moveTo(Actor.hangX, super.posY);
                    return;
                }
                // Moving continues only while not blocked and some direction key is held that
                // agrees with the facing (rightward keys only while facing right, leftward only
                // while facing left). Anything else returns to 79.
                if (!Actor.hangBlocked
                        && (leftHeld || rightHeld || actionHeld || guardHeld)
                        && (!rightHeld && !guardHeld || !this.hasFlag(1))
                        && (!leftHeld && !actionHeld || this.hasFlag(1))) {
                    break;
                }
                changeState(79);
                return;

            case 81:
                if (Actor.hangTransition) {
                    this.setAnim(88, -1, 1);
                    this.moveTo(Actor.hangX, super.posY);
                    return;
                }
                // 81 keeps moving until blocked or until flag 16 is set, then returns to 79.
                if (!Actor.hangBlocked && !this.hasFlag(16)) {
                    break;
                }
                changeState(79);
                return;

            // 82 lets go into a fall with gravity, keeping 2148 in the facing direction.
            case 82:
                if (this.hasFlag(16)) {
                    this.setFlag(128, true);
                    changeState(8);
                    super.velocityX = this.hasFlag(1) ? -2148 : 2148;
                    super.accelY = 1792;
                    return;
                }
                break;

            case 83:
                if (this.hasFlag(16)) {
                    changeState(79);
                    return;
                }
                break;

            case 84:
                if (this.hasFlag(16)) {
                    changeState(85);
                    // After 84 the player is moved 51 pixels up into 85, which mirrors 79 using
                    // states 86, 87 and 92.
                    this.moveTo(super.posX, super.posY - 51);
                    return;
                }
                break;

            case 85:
                if ((leftHeld || actionPressed || actionHeld) && !this.hasFlag(1)
                        || (rightHeld || guardPressed || guardHeld) && this.hasFlag(1)) {
                    this.setFlag(1, !this.hasFlag(1));
                    this.probeRail();
                }

                if ((leftHeld || rightHeld) && !Actor.hangBlocked) {
                    if (Actor.hangTransition) {
                        changeState(92);
                        this.moveTo(Actor.hangX, super.posY);
                    } else {
                        changeState(87);
                        super.velocityX = this.hasFlag(1) ? -2148 : 2148;
                    }
                }

                // In 85, up leaves into 6 without extra speed, while action or guard jumps off
                // with the full launch.
                if (!actionPressed && !guardPressed) {
                    if (upPressed) {
                        changeState(6);
                        return;
                    }
                    if (downHeld) {
                        changeState(8);
                        super.accelY = 1792;
                        super.tickTimer = 2;
                        return;
                    }
                    break;
                }

                changeState(6);
                super.accelY = 1792;
                super.velocityX = this.hasFlag(1) ? -2148 : 2148;
                super.velocityY = -4117;
                return;

            case 86:
                if (Actor.hangTransition) {
                    changeState(92);
                    this.moveTo(Actor.hangX, super.posY);
                    return;
                }
                if (!Actor.hangBlocked
                        && (leftHeld || rightHeld || actionHeld || guardHeld)
                        && (!rightHeld && !guardHeld || !this.hasFlag(1))
                        && (!leftHeld && !actionHeld || this.hasFlag(1))) {
                    break;
                }
                changeState(85);
                return;

            case 87:
                if (Actor.hangTransition) {
                    this.setAnim(92, -1, 3);
                    this.moveTo(Actor.hangX, super.posY);
                    return;
                }
                if (!Actor.hangBlocked && !this.hasFlag(16)) {
                    break;
                }
                changeState(85);
                return;

            case 88:
                if (this.hasFlag(16)) {
                    changeState(90);
                    // 88 ends 32 pixels further along, in 90.
                    this.moveTo(super.posX + (this.hasFlag(1) ? -32 : 32), super.posY);
                    return;
                }
                break;

            case 89:
                if (this.hasFlag(16)) {
                    changeState(79);
                    // 89 returns to 79, 24 pixels along.
                    this.moveTo(super.posX + (this.hasFlag(1) ? -24 : 24), super.posY);
                    return;
                }
                break;

            case 90:
                if ((leftHeld && !this.hasFlag(1)) || (rightHeld && this.hasFlag(1))) {
                    this.setFlag(1, !this.hasFlag(1));
                }

                // probeRailEnds refreshes hangReturn for the turn-back test below.
                this.probeRailEnds();

                if ((leftHeld || rightHeld) && Actor.hangReturn) {
                    this.setAnim(89, -1, 1);
                }

                // Up climbs to the upper rail end through 91; down drops with the re-grab guard.
                if (upPressed) {
                    this.changeState(91);
                }

                if (downHeld) {
                    changeState(8);
                    super.accelY = 1792;
                    super.tickTimer = 2;
                    return;
                }
                break;

            case 91:
                if (this.hasFlag(16)) {
                    this.changeState(94);
                    // Moves up so the top is 38 pixels above posY, rounded down to a multiple of
                    // 16: posY 157 gives 119, and 119 - 7 = 112.
                    int top = super.posY - 38;
                    this.moveTo(super.posX, top - top % 16);
                    return;
                }
                break;

            case 92:
                if (this.hasFlag(16)) {
                    this.changeState(94);
                    // 92 ends 32 pixels further along, in 94.
                    this.moveTo(super.posX + (this.hasFlag(1) ? -32 : 32), super.posY);
                    return;
                }
                break;

            case 93:
                if (this.hasFlag(16)) {
                    this.changeState(85);
                    // 93 returns to 85, 24 pixels along.
                    this.moveTo(super.posX + (this.hasFlag(1) ? -24 : 24), super.posY);
                    return;
                }
                break;

            case 94:
                if ((leftHeld && !this.hasFlag(1)) || (rightHeld && this.hasFlag(1))) {
                    this.setFlag(1, !this.hasFlag(1));
                }

                this.probeRailEnds();

                if ((leftHeld || rightHeld) && Actor.hangReturn) {
                    this.setAnim(93, -1, 3);
                }

                // Up in 94 starts 95 and sets tickTimer 2, so the feet catch in 96 waits a few
                // frames and does not grab the same rail end again.
                if (upPressed) {
                    this.changeState(95);
                    super.tickTimer = 2;
                }

                if (downHeld) {
                    changeState(8);
                    super.accelY = 1792;
                    super.tickTimer = 2;
                    return;
                }
                break;

            case 95:
                // 95 launches upward at -4117 with the lighter gravity 1024.
                if (this.hasFlag(16)) {
                    this.changeState(96);
                    super.velocityY = -4117;
                    super.accelY = 1024;
                    return;
                }
                break;

            case 96:
                this.probeLadders();
                // During 96, a rail end at head height is caught at once, and one at the feet only
                // after the guard.
                if (Actor.railEndAtHead) {
                    this.setAnim(90, -1, 1);
                    this.syncState();
                    this.moveTo(super.posX, super.posY - super.mapBox[1] % 16);
                }

                if (Actor.railEndAtFeet && super.tickTimer < 0) {
                    this.setAnim(94, -1, 3);
                    this.syncState();
                    this.moveTo(super.posX, super.posY - super.mapBox[3] % 16);
                }

                int deltaY;
                // Only downward movement adds to fallDistance; landing after more than 160 pixels
                // kills.
                fallDistance += (deltaY = super.posYFixed - this.lastFallY) > 0 ? deltaY : 0;
                this.lastFallY = super.posYFixed;
                if ((super.landed || blockingSprite != null) && fallDistance > 10240 * 4) {
                    super.energy = 0;
                    this.changeState(135);
                }
                break;

            default:
                break;
        }
    }

    private boolean canSlide() {
        // Sliding needs a current slope segment whose platformSolid entry is set. It is never
        // started right after state 53, so a slide cannot chain into itself.
        if (super.moveParam == -1 || super.prevState == 53) {
            return false;
        }

        // platformSolid marks the segments that can be slid on.
        if (super.slopeFlag && GameCanvas.platformSolid[super.moveParam]) {
            return true;
        }
        return false;
    }

    private void startSlide() {
        // The slide faces the way platformRising says and moves diagonally down at 1611 on both
        // axes with gravity off, so the speed stays constant along the slope.
        this.setFlag(1, GameCanvas.platformRising[super.moveParam]);
        this.changeState(53);
        super.velocityX = this.hasFlag(1) ? -1611 : 1611;
        super.velocityY = 1611;
        super.accelY = 0;
    }

    private void updateSliding() {
        // Leaving the slope falls with flag 128 set; jump keys leave the slide through state 6.
        if (!super.slopeFlag) {
            this.setFlag(128, true);
            this.setState(8, 8);
        }

        if (upPressed || actionPressed || guardPressed) {
            this.setState(6, 8);
        }
    }

    private void updateCrouchStates() {
        // 1 is the crouch-down animation leading into crouch 2, and 3 is the stand-up leading to
        // 0.
        if (super.state == 1) {
            if (this.hasFlag(16)) {
                this.setState(2, 2);
            }
        } else if (super.state == 2) {
            // When fallIfUnsupported switches to falling, crouch input is ignored for the frame.
            if (fallIfUnsupported()) {
                return;
            }

            // Holding forward starts crawl 11 at 805, about 3 pixels per frame; holding backward
            // only turns the player.
            if ((leftHeld && this.hasFlag(1)) || (rightHeld && !this.hasFlag(1))) {
                this.setState(11, 11);
                super.velocityX = this.hasFlag(1) ? -805 : 805;
                super.accelX = 0;
                super.accelY = 0;
            } else if (leftHeld || rightHeld) {
                this.setFlag(1, !this.hasFlag(1));
            } else if (upPressed && Actor.crouchAllowed) {
                setState(3, 0);
            } else if (downHeld) {
                // Down while crouched starts 125 at 2685 in the facing direction.
                this.changeState(125);
                super.velocityX = this.hasFlag(1) ? -2685 : 2685;
            }

            // Interact turns toward the nearest trigger within 58 pixels across and 16 up or down,
            // then starts the low attack 12.
            if (interactPressed) {
                faceNearestTarget(58, 16);
                setState(12, 12);
            }

        } else if (super.state == 3) {
            if (this.hasFlag(16)) {
                this.setState(0, 0);
            }
        }
    }

    private boolean fallIfUnsupported() {
        // Returns true when nothing is underfoot: not landed, no platform and no slope. In
        // that case it has already switched to falling (8) with gravity, so callers should stop
        // their own handling.
        if (!super.landed && blockingSprite == null && !super.slopeFlag) {
            this.setState(8, 8);
            super.accelY = 1792;
            return true;
        }
        return false;
    }

    private void updateStanding() {
        if (fallIfUnsupported()) {
            return;
        }

        if (super.state == 0) {
            // Holding forward starts walk 4 at 1790 (about 7 pixels per frame); holding backward
            // only turns and restarts the camera easing.
            if ((leftHeld && this.hasFlag(1)) || (rightHeld && !this.hasFlag(1))) {
                this.setState(4, 4);
                super.velocityX = this.hasFlag(1) ? -1790 : 1790;
                super.accelX = 0;
                super.accelY = 0;
            } else if (leftHeld || rightHeld) {
                this.setFlag(1, !this.hasFlag(1));
                lookAheadBlend = 30;
            }

            // Up, action or guard mount a ladder when one is present, otherwise play animation 6;
            // on a slidable slope the facing is set from platformRising.
            if (!upPressed && !actionPressed && !guardPressed) {
                if (downHeld) {
                    this.setState(1, 2);
                }
            } else if (Actor.onLadder) {
                this.setState(16, 16);
            } else {
                this.setAnim(6, this.hasFlag(1) ? 0 : 2, -1);
                if (this.canSlide()) {
                    this.setFlag(1, GameCanvas.platformRising[super.moveParam]);
                }
            }

            // Several checks below may each call setState in the same frame; the last one to run
            // wins. For example, walking forward and pressing interact together starts attack 23.
            if (interactPressed) {
                faceNearestTarget(58, 16);
                this.setState(23, 0);
            } else if (attackHeld) {
                this.setState(26, 26);
            }

            // The charged attack fires when key 16 is released and costs 20 energy. It is not
            // available in water.
            if (GameCanvas.isKeyReleased(16) && !Actor.inWater) {
                if (currentEnergy >= 20) {
                    currentEnergy -= 20;
                    this.setState(30, 0);
                } else {
                    GameCanvas.energyMessageTimer = 80;
                }
            }

            // Key 16384 starts the throw state 149 for 20 currentEnergy; without enough energy
            // only the shortage message appears.
            if (GameCanvas.isKeyPressed(16384)) {
                if (currentEnergy >= 20) {
                    currentEnergy -= 20;
                    this.changeState(149);
                    return;
                }
                GameCanvas.energyMessageTimer = 80;
            }

            // Down on a slidable slope starts a slide, overriding everything chosen earlier this
            // frame.
            if (this.canSlide() && downHeld) {
                this.startSlide();
            }
        }

    }

    private void updateHelperStates() {
        // The helper states need helperSprite; without it the player returns to standing at once.
        if (helperSprite == null) {
            this.changeState(0);
            return;
        }

        if (super.state == 31) {
            if (this.hasFlag(16)) {
                this.setState(32, 32);
                // The back move 31 ends in 32 and turns the player around.
                this.setFlag(1, !this.hasFlag(1));
            }
        } else if (super.state == 32) {
            if (this.hasFlag(16)) {
                this.setState(0, 0);
            }
        } else if (super.state == 33) {
            if (this.hasFlag(16)) {
                // The forward move 33 triggers the helper with true when it ends, then plays 34.
                helperSprite.trigger(true);
                this.setState(34, 34);
            }
        } else if (super.state == 34) {
            if (this.hasFlag(16)) {
                this.setState(0, 0);
            }
        }

    }

    private void updateSpecialStates() {
        // The hit reaction 36 blinks the damage border on even frames until it ends.
        if (super.state == 36) {
            GameCanvas.damageBorder = false;
            if (GameCanvas.frameCount % 2 == 0) {
                GameCanvas.damageBorder = true;
            }

            if (this.hasFlag(16)) {
                GameCanvas.damageBorder = false;
                // A hit while on the ladder returns to ladder idle 17 with a two-frame slide
                // instead of falling off.
                if (super.prevState == 18 || super.prevState == 17) {
                    ladderSlide = true;
                    ladderSlideFrames = 2;
                    this.setState(17, 17);
                    return;
                }

                // Elsewhere the reaction ends standing when supported, or falling with gravity in
                // the air.
                if (super.landed || blockingSprite != null) {
                    this.setState(0, 0);
                } else {
                    this.setState(8, 8);
                    super.accelY = 1792;
                }
            }
        } else {
            // 35 and 37 only wait for flag 16 before standing.
            if (super.state == 35 || super.state == 37) {
                if (this.hasFlag(16)) {
                    this.setState(0, 0);
                    return;
                }
                return;
            }

            // The airborne death 134 becomes the grounded death 135 on landing.
            if (super.state == 134) {
                if (super.landed || blockingSprite != null) {
                    this.changeState(135);
                    return;
                }
            } else if (super.state == 135) {
                // When 135 ends, all motion stops, the boss is cleared and the level unloads with
                // subState 5.
                if (this.hasFlag(16)) {
                    super.velocityX = 0;
                    super.velocityY = 0;
                    super.accelX = 0;
                    super.accelY = 0;
                    GameCanvas.clearBoss();
                    GameCanvas.subState = 5;
                    GameCanvas.beginUnload();
                    return;
                }
            }
        }

    }

    private void updateCarryStates() {
        // During 38 each press of key 262656 refills attackTimer to 4; once the presses stop for
        // long enough it runs out and the player moves to 40.
        if (super.state == 38) {
            if (this.hasFlag(16)) {
                this.changeState(38);
            }

            if (--attackTimer < 0) {
                this.setState(40, 40);
            }

            if (GameCanvas.isKeyPressed(262656)) {
                attackTimer = 4;
            }
        } else if (super.state == 39) {
            if (this.hasFlag(16)) {
                this.changeState(40);
            }
        } else if (super.state == 40) {
            // In 40, key 262656 returns to 38 with a fresh timer, and key 5455 returns to
            // standing.
            if (GameCanvas.isKeyPressed(262656)) {
                this.changeState(38);
                attackTimer = 4;
                return;
            }

            if (GameCanvas.isKeyPressed(5455)) {
                this.setState(0, 0);
            }
        } else if (super.state == 51) {
            // When 51 ends the carry begins: carrying is set, the player enters 50, and the target
            // switches to the state stored in its actorParams[5].
            if (this.hasFlag(16)) {
                carrying = true;
                this.changeState(50);
                targetSprite.changeState(targetSprite.actorParams[5]);
            }
        } else if (super.state == 50) {
            // The frame follows the target's cargo in proportion: cargo 3 of actorParams[1] 6 with
            // 8 frames gives frame 3 * 8 / 6 = 4. actorParams[1] must not be 0.
            super.animIndex = targetSprite.cargo * super.sprite.getFrameCount(super.state)
                    / targetSprite.actorParams[1];
            this.setAnimTick(super.animIndex, false);
        } else if (super.state == 52) {
            if (this.hasFlag(16)) {
                this.setState(0, 0);
            }
        }

    }

    public final boolean isShootingState() {
        return super.state == 38 || super.state == 39 || super.state == 40;
    }

    public final boolean isAttackingOrCarry() {
        return super.state == 38 || super.state == 50;
    }

    public final boolean tryGrabWithFacing(Actor sprite, int mode) {
        // The grab only starts from states 0, 22, 23, 24 or 25; other states refuse it.
        if (super.state != 0 && super.state != 23 && super.state != 24 && super.state != 25 && super.state != 22) {
            return false;
        }

        if (mode == 0) {
            this.setState(39, 39);
            this.setFlag(1, sprite.hasFlag(1));
            // Mode 0 starts 39, copies the sprite's facing, and places the player 38 pixels from
            // it: sprite at 100 facing left puts the player at 138.
            this.moveTo(sprite.posX + (this.hasFlag(1) ? 38 : -38), super.posY);
            return true;
        }
        return false;
    }

    public final void onSignal(int what) {
        // Signal 2 forces standing; other values are ignored.
        if (what == 2) {
            this.setState(0, 0);
        }
    }

    private void updateGrabStates() {
        switch (super.state) {
            case 75:
                if (this.hasFlag(16)) {
                    this.changeState(76);
                    return;
                }
                break;
            case 76:
                // In 76, interact strikes (77, target 18) and up lets go with a jump, clearing
                // targetSprite.
                if (interactPressed) {
                    this.changeState(77);
                    targetSprite.changeState(18);
                    return;
                } else if (upPressed) {
                    this.changeState(6);
                    targetSprite = null;
                    return;
                }
                break;
            case 77:
                if (this.hasFlag(16)) {
                    this.changeState(76);
                }
                // The latch cycle advances every frame of 77, and 77 returns to 76 once flag 16 is
                // set.
                updateLatch();
                return;
            case 78:
                // 78 lets the target go when its animation ends.
                if (this.hasFlag(16)) {
                    this.changeState(0);
                    targetSprite = null;
                }
                break;
            default:
                break;
        }

    }

    private void updateKickStates() {
        switch (super.state) {
            case 98:
                if (this.hasFlag(16)) {
                    this.setFlag(128, true);
                    this.changeState(99);
                    // cameraDamping is set to 1 for the flight in 99 and reset to 0 when it ends
                    // either way.
                    GameCanvas.cameraDamping = 1;
                    return;
                }
                break;
            case 99:
                // 99 ends in the air in 100 with 8 frames of shake, or on support with landing
                // animation 101 and 6 frames of shake.
                if (!super.landed && blockingSprite == null) {
                    if (!super.onGround) {
                        GameCanvas.cameraDamping = 0;
                        this.changeState(100);
                        shakeFrames = 8;
                        return;
                    }
                } else {
                    // Touching down switches only the animation to 101 and leaves the state value
                    // unchanged.
                    GameCanvas.cameraDamping = 0;
                    this.setAnim(101, -1, 3);
                    shakeFrames = 6;
                    return;
                }
                break;
            case 100:
                if (this.hasFlag(16)) {
                    this.changeState(8);
                    super.accelY = 1792;
                    return;
                }
                break;
            case 101:
                if (this.hasFlag(16)) {
                    this.setAnim(0, -1, 3);
                    return;
                }
                break;
            default:
                break;
        }

    }

    private void updatePushStates() {
        switch (super.state) {
            case 107:
                // The push drives the target at 1280 (5 pixels per frame). tickTimer counts up,
                // and the frame it passes 8 switches the player to 108 and the target to 8.
                targetSprite.velocityX = this.hasFlag(1) ? -1280 : 1280;
                super.tickTimer++;
                if (super.tickTimer > 8) {
                    super.tickTimer = 0;
                    this.changeState(108);
                    targetSprite.changeState(8);
                }

                // Letting go of forward at any point switches both to the hold 109.
                if (!this.pressingForward) {
                    super.tickTimer = 0;
                    this.changeState(109);
                    targetSprite.changeState(0);
                }

                // Each push state keeps the player against the target with snapToSprite through
                // updateHeld.
                this.updateHeld();
                return;
            case 108:
                // 108 pushes at 2560; releasing forward frees the target with a deceleration of
                // one sixteenth of its speed, so 2560 gives -160 and it stops in 16 frames.
                targetSprite.velocityX = this.hasFlag(1) ? -2560 : 2560;
                if (!this.pressingForward) {
                    this.changeState(0);
                    targetSprite.accelX = -(targetSprite.velocityX >> 4);
                    targetSprite = null;
                }

                this.updateHeld();
                return;
            case 109:
                // From hold 109, forward resumes pushing unless the target is already running, and
                // backward starts pulling 110 when isPathClear finds nothing in the way.
                if (this.pressingForward && !targetSprite.isRunning()) {
                    this.changeState(107);
                    targetSprite.changeState(7);
                    super.tickTimer = 0;
                } else if (this.pressingBack && Actor.player.isPathClear()) {
                    this.changeState(110);
                    targetSprite.changeState(7);
                } else if (interactPressed || upPressed) {
                    // Interact or up releases the target, except while key 128 (facing left) or
                    // key 32 (facing right) is pressed and the front step tile is not standable.
                    // Up leaves in state 6, interact in standing.
                    byte frontTile = Actor.stepBytes[5];
                    if (GameCanvas.isKeyPressed(this.hasFlag(1) ? 128 : 32) && !GameCanvas.isStandable(frontTile)) {
                        return;
                    }

                    super.tickTimer = 0;
                    this.changeState(upPressed ? 6 : 0);
                    targetSprite.changeState(0);
                    targetSprite = null;
                }

                this.updateHeld();
                return;
            case 110:
                // Pulling moves the target at 1024 away from the facing, back toward the player.
                targetSprite.velocityX = this.hasFlag(1) ? 1024 : -1024;
                if (!this.pressingBack || !Actor.player.isPathClear()) {
                    this.changeState(109);
                    targetSprite.changeState(0);
                }

                // Reaching either end actor of the current platform segment ends the pull and
                // releases the target.
                if (this.isGrabbedEnd()) {
                    this.changeState(0);
                    targetSprite.changeState(0);
                    targetSprite.velocityX = 0;
                    targetSprite = null;
                }

                this.updateHeld();
                return;
            case 119:
                if (this.hasFlag(16)) {
                    this.changeState(0);
                }
                break;
            default:
                break;
        }
    }

    private boolean isPathClear() {
        this.syncState();

        for (int i = 0; i < Actor.activeCount; i++) {
            Actor obj;
            // Blocked only by an active kind 26 actor without flag 4096 whose position lies inside
            // the player's box.
            if ((obj = Actor.activeActors[i]).kind == 26 && !obj.hasFlag(4096)
                    && Actor.overlapsPoint(super.mapBox, obj.posX, obj.posY)) {
                return false;
            }
        }

        return true;
    }

    private void updateHeld() {
        // With no target there is nothing to hold against.
        if (targetSprite == null) {
            return;
        }

        snapToSprite(targetSprite);
    }

    private static void releaseTarget() {
        // Only a target equal to Actor.hero is released. Its deceleration is one sixteenth of its
        // speed, where >> rounds toward negative infinity: -10 gives -1, so only speeds from 1 to
        // 15 give 0 and fall back to cancelling the full speed in one step.
        if (targetSprite != null && targetSprite == Actor.hero) {
            targetSprite.accelX = -(targetSprite.velocityX >> 4);
            if (targetSprite.velocityX != 0 && targetSprite.accelX == 0) {
                targetSprite.accelX = -targetSprite.velocityX;
            }
            targetSprite = null;
        }

    }

    private boolean isGrabbedEnd() {
        // A moveParam below 0 means no current segment, so no end can be reached.
        if (super.moveParam < 0) {
            return false;
        }
        Actor seg;
        // Each end actor's cells are refreshed before its hitBox is compared with the player's
        // box.
        if ((seg = GameCanvas.platforms[super.moveParam][0]) != null) {
            seg.syncCells();
            if (Actor.boxesOverlap(seg.hitBox, super.mapBox)) {
                return true;
            }
        }

        Actor otherSeg;
        if ((otherSeg = GameCanvas.platforms[super.moveParam][1]) != null) {
            otherSeg.syncCells();
            if (Actor.boxesOverlap(otherSeg.hitBox, super.mapBox)) {
                return true;
            }
        }

        return false;
    }

    private void updateSuccessStates() {
        switch (super.state) {
            case 141:
                // 141 strikes on interact (142, target 18), and 142 returns to 141 while advancing
                // the latch.
                if (interactPressed) {
                    this.changeState(142);
                    targetSprite.changeState(18);
                    return;
                }
                break;
            case 142:
                if (this.hasFlag(16)) {
                    this.changeState(141);
                }
                updateLatch();
                return;
            case 143:
                // The bubble actor's state picks the key: left when it is 8, right otherwise. The
                // matching press sets flag 256 on the target and releases the bubble.
                if (bubbleIndex >= 0 && (Actor.actors[bubbleIndex].state == 8
                        ? leftHeld
                        : rightHeld)) {
                    targetSprite.setFlag(256, true);
                    Actor.actors[bubbleIndex].releaseSub();
                    bubbleIndex = -1;
                    return;
                }
                break;
            case 144:
                // 144 turns into the fall 145 with gravity.
                if (this.hasFlag(16)) {
                    this.changeState(145);
                    super.accelY = 1792;
                    return;
                }
                break;
            case 145:
                if (!super.landed && blockingSprite == null) {
                    break;
                }
                // Once supported in 145, 5 damage is queued every frame the state stays unchanged,
                // scaled by skill in applyDamage and applied by updateDamage.
                this.applyDamage(5, false);
                break;
            default:
                break;
        }
    }

    private void updateTimedStates() {
        // tickTimer counts down every frame of these states; 102 and 104 refill it to 80, giving
        // an 80-frame window in 103.
        super.tickTimer--;
        switch (super.state) {
            case 102:
                if (this.hasFlag(16)) {
                    this.changeState(103);
                    super.tickTimer = 80;
                    return;
                }
                break;
            case 103:
                // With attacksLeft 2, the first two presses play 104 (leaving 1, then 0) and the
                // third plays the finisher 105 with 8 frames of shake.
                if (interactPressed && super.tickTimer >= 0) {
                    if (attacksLeft > 0) {
                        this.changeState(104);
                        attacksLeft--;
                    } else {
                        this.changeState(105);
                        shakeFrames = 8;
                    }
                }

                // Running out of time puts both the player and the target back to state 0.
                if (super.tickTimer < 0) {
                    this.changeState(0);
                    targetSprite.changeState(0);
                    return;
                }
                break;
            case 104:
                if (this.hasFlag(16)) {
                    this.changeState(103);
                    super.tickTimer = 80;
                    return;
                }
                break;
            case 105:
                if (this.hasFlag(16)) {
                    this.changeState(0);
                    // tickTimer is left at -1 on exit from 105, so no stale window remains.
                    super.tickTimer = -1;
                }
                break;
            default:
                break;
        }

    }

    private boolean findOverlappingTarget() {
        if (Actor.checkKey0()) {
            return false;
        }

        // The first kind 2 trigger overlapping the player becomes the target; a miss clears
        // targetSprite.
        for (int i = 0; i < Actor.triggerCount; i++) {
            Actor obj;
            if ((obj = Actor.triggerActors[i]).kind == 2
                    && Actor.boxesOverlap(obj.mapBox, super.mapBox)) {
                targetSprite = obj;
                return true;
            }
        }

        targetSprite = null;
        return false;
    }

    public final int computeHitDamage(Actor target) {
        // Flag 2048 on the target is set when the player stands to its left.
        target.setFlag(2048, super.posX - target.posX < 0);

        // The player's attack box (flag 65536) overlapping the target: the listed movement states
        // deal nothing to an active target unless the player is held, and state 105 deals exactly
        // the target's remaining energy.
        if (this.hasFlag(65536) && Actor.boxesOverlap(target.mapBox, super.extraBox)) {
            switch (super.state) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 11:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 47:
                    // An inactive target, or any target while held, falls through to four times
                    // the damage, as does state 29: 10 becomes 40.
                    if (target.isActive() && grabbedSprite == null) {
                        return 0;
                    }
                    break;
                case 29:
                    break;
                case 105:
                    return targetSprite.energy;
                default:
                    return super.damage;
            }
            return super.damage << 2;
        }

        // Otherwise the helper's active box deals the helper's damage, and the holder's active box
        // deals the player's base damage; neither counts against itself.
        if (helperSprite != null && helperSprite != target
                && helperSprite.hasFlag(65536)
                && Actor.boxesOverlap(target.mapBox, helperSprite.extraBox)) {
            return helperSprite.damage;
        }

        if (grabbedSprite != null && grabbedSprite != target
                && grabbedSprite.hasFlag(65536)
                && Actor.boxesOverlap(target.mapBox, grabbedSprite.extraBox)) {
            return super.damage;
        }
        return 0;
    }

    public final int computeBumpDamage(Actor target) {
        if (companion != null) {
            return 0;
        }
        // The bump only applies in attack states 23 to 25 and never while a companion is set.
        if (super.state != 23 && super.state != 24 && super.state != 25) {
            return 0;
        }

        if (!Actor.boxesOverlap(target.mapBox, super.extraBox)) {
            return 0;
        }
        // The target must face the same way and be within 5 pixels vertically.
        if (target.hasFlag(1) != this.hasFlag(1)) {
            return 0;
        }

        if (Math.abs(super.posY - target.posY) > 5) {
            return 0;
        }

        // gap is measured from the player's front edge to the target's near edge; only values
        // strictly between -30 and 30 count.
        int gap = this.hasFlag(1)
                ? super.mapBox[0] - target.mapBox[2]
                : target.mapBox[0] - super.mapBox[2];
        if (gap < 30 && gap > -30) {
            int roll = GameCanvas.randomRange(0, 100);

            // Rolls below 30 give nothing. Otherwise, if the target allows action 6, the player
            // starts the switch 127 and 6 is returned.
            if (roll < 30) {
                return 0;
            }

            if (target.isActionAllowed(6)) {
                changeState(127);
                return 6;
            }
            return 0;
        }

        return 0;
    }

    private void updateDamage() {
        if (Actor.checkKey0()) {
            return;
        }

        boolean damaged = false;

        // No damage is taken in the listed states, including 7, 30, 46, the companion states and
        // both deaths, nor during the cooldown. A fall already past the fatal distance also skips
        // damage.
        if (super.state != 36 && super.state != 135 && super.state != 134 && super.state != 127 && super.state != 129
                && super.state != 131 && super.state != 130 && super.state != 132 && super.state != 133
                && super.state != 7
                && super.state != 30 && super.state != 123 && super.state != 46 && attackCooldown <= 0) {
            if (this.fallDistance > 10240 * 4) {
                return;
            }

            // Queued damage lowers energy and adds energyGainRate (3) to currentEnergy, capped at
            // maxEnergy. The aim offsets are dropped so the camera returns to normal.
            int power = this.getDamageTaken();
            if (power > 0) {
                aimOffsetX = 0;
                aimOffsetY = 0;
                super.energy -= power;
                damaged = true;
                this.currentEnergy += energyGainRate;
                if (this.currentEnergy > this.maxEnergy) {
                    this.currentEnergy = this.maxEnergy;
                }
            }

            // Full hazard contact hurts every frame; partial contact hurts when poisonTimer drops
            // below 0, then resets it to 20, so a tick lands every 21 frames.
            if (Actor.hazardDamage > 0) {
                if (Actor.fullyOnHazard) {
                    super.energy -= Actor.hazardDamage;
                    damaged = true;
                } else if (--this.poisonTimer < 0) {
                    this.poisonTimer = 20;
                    super.energy -= Actor.hazardDamage;
                    damaged = true;
                }
            }
        }

        // Queued damage is cleared even in immune states, so hits taken then are discarded rather
        // than delayed.
        this.clearDamageTaken();

        if (damaged) {
            int nextState;
            // A surviving player gets 15 frames of cooldown and a reaction: 42 while held by a
            // holder on a slope, 37 when grounded and hit by the active box of a kind 33 attacker,
            // otherwise 36. A player out of energy dies in 135 on the ground or 134 in the air.
            if (this.hasEnergy()) {
                attackCooldown = 15;

                if (grabbedSprite != null && grabbedSprite.slopeFlag) {
                    nextState = 42;
                } else if (nearbyTarget == null && secondaryTarget == null) {
                    nextState = 36;
                } else {
                    Actor attacker = nearbyTarget != null ? nearbyTarget : secondaryTarget;
                    if (super.landed && attacker.kind == 33 && attacker.hasFlag(65536)
                            && Actor.boxesOverlap(super.mapBox, attacker.extraBox)) {
                        nextState = 37;
                    } else {
                        nextState = 36;
                    }
                }
            } else if (super.landed) {
                nextState = 135;
            } else {
                nextState = 134;
            }

            // A hit during the companion exchange 128 ends it: the companion's kind decides its
            // next state, the companion is dropped and the bubble is released.
            if (super.state == 128 && companion != null) {
                if (companion.kind == 2) {
                    companion.changeState(7);
                } else if (companion.kind == 33) {
                    companion.changeState(companion.energy > 0 ? 0 : 5);
                }

                companion = null;
                if (bubbleIndex != -1) {
                    Actor.actors[bubbleIndex].releaseSub();
                    bubbleIndex = -1;
                }
            }

            if (targetSprite != null) {
                // A kind 23 target in state 78 keeps the player in place (-1 means no state
                // change) unless the hit was fatal. A kind 20 target is put down: its state comes
                // from actorParams[4], it wakes, its cargo is emptied and the carry ends.
                if (targetSprite.kind == 23 && super.state == 78) {
                    if (this.hasEnergy()) {
                        nextState = -1;
                    } else {
                        nextState = 135;
                    }
                } else if (targetSprite.kind == 20) {
                    targetSprite.changeState(targetSprite.actorParams[4]);
                    targetSprite.syncState();
                    targetSprite.setSleeping(false);
                    targetSprite.cargo = 0;
                    targetSprite = null;
                    carrying = false;
                }
            }

            // Any real reaction first releases a hero target. For 37 the player is knocked back at
            // 768 away from the attacker, and 134 starts gravity.
            if (nextState > 0) {
                releaseTarget();
                this.changeState(nextState);
                if (super.state == 37) {
                    super.velocityX = (nearbyTarget != null
                            ? nearbyTarget
                            : secondaryTarget).posXFixed > super.posXFixed
                                    ? -768
                                    : 768;
                    return;
                }
                if (super.state == 134) {
                    super.accelY = 1792;
                }
            }
        }

    }

    public final int getSpriteX(int mode) {
        // Mode 0 uses platformIndex, other modes resolve platformRef; without a platform (-1) the
        // player's own value is returned.
        int index = mode == 0
                ? super.platformIndex
                : Actor.platformOf(super.platformRef);
        return index == -1 ? super.posXFixed : Actor.actors[index].posXFixed;
    }

    public final short[] getSpriteBounds(int mode) {
        int index = mode == 0
                ? super.platformIndex
                : Actor.platformOf(super.platformRef);
        return index == -1 ? super.mapBox : Actor.actors[index].mapBox;
    }

    public final boolean overlapsBounds(short[] box, boolean ownBox) {
        // A null box never overlaps. ownBox, or having no platform, compares against the player's
        // own box.
        return box == null
                ? false
                : (super.platformIndex != -1 && !ownBox
                        ? Actor.boxesOverlap(box,
                                Actor.actors[super.platformIndex].mapBox)
                        : Actor.boxesOverlap(box, super.mapBox));
    }

    public final void alignToPlatform() {
        // The push-back state 35 is skipped during the companion states 127 to 133.
        if (!Actor.player.isCompanionState()) {
            this.setState(35, 35);
        }
    }

    private boolean faceNearestTarget(int range, int height) {
        int index;
        if ((index = findNearestTrigger(range, height)) != -1) {
            // < binds tighter than ^, so the player turns exactly when the target's side (left or
            // not) differs from the facing (left or not).
            if (Actor.triggerActors[index].posX < super.posX ^ this.hasFlag(1)) {
                this.setFlag(1, !this.hasFlag(1));
            }
            // Returns false only when a target was found below the player (larger posY); with no
            // target, or one level or above, it returns true.
            if (Actor.triggerActors[index].posY > super.posY) {
                return false;
            }
        }
        return true;
    }

    private void checkBlockedAhead(int range, int height) {
        blockedAhead = false;
        int index;
        // blockedAhead is cleared every call and set only in attack states 23 to 25 when the
        // nearest trigger's box actually overlaps the player.
        if ((super.state == 23 || super.state == 24 || super.state == 25)
                && (index = findNearestTrigger(range, height)) != -1
                && Actor.boxesOverlap(Actor.triggerActors[index].mapBox, super.mapBox)) {
            blockedAhead = true;
        }
    }

    private int findNearestTrigger(int range, int height) {
        int bestIndex = 0;
        int bestDistance = range;
        boolean found = false;

        for (int i = 0; i < Actor.triggerCount; i++) {
            Actor candidate;
            if ((candidate = Actor.triggerActors[i]).isActive()) {
                int dy = super.posY - candidate.posY;
                int dx;
                // Only active triggers within height vertically count, and the horizontal distance
                // must be strictly below range. A later trigger at the same distance does not
                // replace an earlier one.
                if (Math.abs(dy) <= height && Math.abs(dx = super.posX - candidate.posX) < bestDistance) {
                    bestIndex = i;
                    bestDistance = Math.abs(dx);
                    found = true;
                }
            }
        }

        // -1 means none; bestIndex starts at 0, so found is what separates a real hit at index 0.
        return found ? bestIndex : -1;
    }

    public final boolean isVulnerable() {
        switch (super.state) {
            case 10:
            case 48:
                return false;
            default:
                return true;
        }
    }

    public final boolean isInReturnState() {
        if (super.state != 123 && super.state != 124 && super.state != 122) {
            return false;
        }
        return true;
    }

    public final boolean isCompanionState() {
        if (super.state >= 127 && super.state <= 133) {
            return true;
        }
        return false;
    }

    public final void releaseHelper(Actor sprite) {
        if (helperSprite == sprite) {
            helperSprite = null;
        }
    }

    private boolean hasHelper() {
        if (helperSprite == null) {
            return false;
        }
        if (!helperSprite.hasEnergy()) {
            return false;
        }
        return true;
    }

    private boolean findNearbyHelper() {
        int bestIndex = 0;
        int bestGap = 30;
        boolean found = false;

        for (int i = 0; i < Actor.triggerCount; i++) {
            Actor candidate;
            // Only kind 2 triggers with moveMode 2 within 5 pixels vertically are considered. The
            // gap from the player's front edge must lie between -10 and 30, and because bestGap
            // starts at 30 and the test is strict, a gap of exactly 30 never wins.
            if ((candidate = Actor.triggerActors[i]).kind == 2 && candidate.moveMode == 2) {
                if (Math.abs(super.posY - candidate.posY) <= 5) {
                    int gap;
                    if (this.hasFlag(1)) {
                        gap = super.mapBox[0] - candidate.mapBox[2];
                    } else {
                        gap = candidate.mapBox[0] - super.mapBox[2];
                    }
                    if (gap <= 30 && gap >= -10 && gap < bestGap) {
                        bestIndex = i;
                        bestGap = gap;
                        found = true;
                    }
                }
            }
        }

        // The chosen trigger becomes helperSprite; a miss leaves any earlier helper in place.
        if (found) {
            helperSprite = Actor.triggerActors[bestIndex];
            return true;
        }
        return false;
    }

    public final boolean attachTo(Actor holder, boolean facing) {
        if (super.state == 135) {
            return false;
        }

        // Being caught is fatal only while falling in 8 or 123 after more than 40960 fixed units
        // (160 pixels). Otherwise the holder is recorded, flag 1024 hands control to
        // updateGrabbed, and the player crouches in 2 with the given facing.
        if (super.state != 8 && super.state != 123 || fallDistance <= 40960) {
            this.grabbedSprite = holder;
            this.setFlag(1024, true);
            this.setState(2, 2);
            this.setFlag(1, facing);
            return true;
        }

        // A fatal catch zeroes energy and motion (except a vertical speed of 1), enters death 135
        // and reports failure.
        super.energy = 0;
        this.setState(135, 135);
        super.velocityX = 0;
        super.velocityY = 1;
        super.accelX = 0;
        super.accelY = 0;
        return false;
    }

    public final void detachFrom(Actor holder, boolean thrown) {
        if (grabbedSprite == holder) {
            this.setFlag(1024, false);
            grabbedSprite = null;
            super.accelX = 0;
            super.velocityX = 0;
            super.accelY = 0;
            super.velocityY = 0;
            // Only the current holder can release the player. A throw starts state 7 moving up at
            // 2685 and right at 2953.
            if (thrown) {
                this.setState(7, 7);
                super.velocityY = -2685;
                super.velocityX = 2953;
            }
        }
    }

    public final void updateGrabbed() {
        readInput();
        updateDamage();
        switch (super.state) {
            // While held, interact plays 41 and returns to 2.
            case 2:
                if (interactPressed) {
                    this.setState(41, 41);
                    return;
                }
                break;
            case 41:
                if (this.hasFlag(16)) {
                    this.setState(2, 2);
                    return;
                }
                break;
            // Reaction 42 from updateDamage blinks the damage border on even frames and returns to
            // 2.
            case 42:
                GameCanvas.damageBorder = false;
                if (GameCanvas.frameCount % 2 == 0) {
                    GameCanvas.damageBorder = true;
                }
                if (this.hasFlag(16)) {
                    GameCanvas.damageBorder = false;
                    this.changeState(2);
                }
                break;
            default:
                break;
        }
    }

    public final void initStats() {
        maxHealth = 30;
        maxEnergy = 20;
        if (GameCanvas.level > 0) {
            // Level 0 uses the defaults 30 and 20; level n reads entry n - 1 of the level tables.
            maxHealth = GameCanvas.levelMaxHp[GameCanvas.level - 1];
            maxEnergy = GameCanvas.levelMaxRage[GameCanvas.level - 1];
        }
        // Non-positive table entries fall back to the same defaults.
        if (maxHealth <= 0) {
            maxHealth = 30;
        }
        if (maxEnergy <= 0) {
            maxEnergy = 20;
        }
        super.energy = maxHealth;
        currentEnergy = maxEnergy;
    }

    private void initDamage() {
        super.damage = 10;
        energyDrain = 2;
        energyGainRate = 3;
    }

    public final void recordKill(Actor victim) {
        switch (victim.kind) {
            case 17:
                // A kind 17 victim adds 1 coin when its previous state was 10, otherwise 5, capped
                // at 999, and returns before totalKills, so it never counts as a kill.
                if (victim.prevState == 10) {
                    coinCount++;
                } else {
                    coinCount += 5;
                }
                coinCount = coinCount <= 999 ? coinCount : 999;
                return;
            case 23:
            case 33:
            case 39:
                // Kinds 23 and 39 always count as side kills; kind 33 only when its actorParams[1]
                // is 3.
                if (victim.kind == 33 && victim.actorParams[1] != 3) {
                    break;
                }
                sideKills++;
                break;
            default:
                break;
        }
        totalKills++;
        // Kind 2 victims in states 24, 27 or 29, and kind 33 victims in state 15, also add a
        // bonus.
        if (victim.kind == 2 && (victim.state == 24 || victim.state == 29 || victim.state == 27)
                || victim.kind == 33 && victim.state == 15) {
            bonusCount++;
        }
    }

    public static int computeBaseReward() {
        // The reward grows by one base share per skill step: 500 becomes 1000 at skill 1, 1500 at
        // skill 2 and 2000 at skill 3 or more.
        int reward = baseRewards[GameCanvas.level];
        if (GameCanvas.skill >= 3) {
            reward += reward * 3;
        } else if (GameCanvas.skill >= 2) {
            reward += reward * 2;
        } else if (GameCanvas.skill >= 1) {
            reward += reward;
        }
        return reward;
    }

    public final int computeScore() {
        int score;
        // Level 0 at skill 0 with 20 coins, 10 kills, 2 side kills, 1 bonus and 1 death gives 500
        // + 200 + 500 + 300 + 50 - 500 = 1050. A negative total is reported as 0.
        if ((score = computeBaseReward() + coinCount * 10 + totalKills * 50 + sideKills * 150 + bonusCount * 50
                - deaths * 500) >= 0) {
            return score;
        }
        return 0;
    }

    public static int rankForScore(int score) {
        // The score is taken as a percentage of base reward plus target score: 1050 * 100 / (500 +
        // 2000) = 42, which returns 64. The thresholds are 30, 50, 70 and 90.
        int percent = score * 100 / (computeBaseReward() + targetScores[GameCanvas.level]);
        if (percent < 30) {
            return 63;
        }
        if (percent < 50) {
            return 64;
        }
        if (percent < 70) {
            return 65;
        }
        if (percent < 90) {
            return 66;
        }
        return 67;
    }

    public final void levelUp() {
        if (Actor.checkKey0()) {
            return;
        }

        super.energy = maxHealth;
        currentEnergy = maxEnergy;
        // Both bars are filled to the old maxima before the maxima grow by 10. With maxHealth 30
        // and energy 12, energy becomes 30, maxHealth 40 and healRemaining 10, which state 46 then
        // adds over 30 frames.
        maxHealth += 10;
        maxEnergy += 10;
        healRemaining = maxHealth - super.energy;
        shieldLeft = maxEnergy - currentEnergy;
        GameCanvas.energyMessageTimer = 0;
        GameCanvas.rageFlashTimer = 0;
    }

    public final void restoreHealth(int mode) {
        switch (mode) {
            case 0:
                // Mode 0 adds half of maxHealth, rounded down, and mode 1 refills it; the result
                // never exceeds maxHealth. With maxHealth 40 and energy 25, mode 0 gives 40.
                super.energy += maxHealth >> 1;
                break;
            case 1:
                super.energy = maxHealth;
                break;
            default:
                break;
        }
        if (super.energy > maxHealth) {
            super.energy = maxHealth;
        }
    }

    public final void restoreEnergy(int mode) {
        switch (mode) {
            case 0:
                // Mode 0 adds half of maxEnergy and mode 1 adds a full bar; either way
                // currentEnergy is capped at maxEnergy.
                currentEnergy += maxEnergy >> 1;
                break;
            case 1:
                currentEnergy += maxEnergy;
                break;
            default:
                break;
        }
        if (currentEnergy > maxEnergy) {
            currentEnergy = maxEnergy;
        }
    }

}
