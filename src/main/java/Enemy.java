/*
 * Runs per-update behaviour for five enemy kinds (2, 3, 23, 33 and 39) as numbered state machines
 * layered on Actor. enterState and resetState seed energy, timers and damage from actorParams by
 * kind. update moves the actor, dispatches to the kind's routine, and then calls think for
 * physics. Each kind's routine reads accumulated hits through getDamageTaken and clearDamageTaken,
 * applies them with takeDamage (which also feeds the player's energy and combo counters), checks
 * the player's position and changes state. Static slots on PlayerSprite and Enemy (companion,
 * nearbyTarget, secondaryTarget, targetSprite, bubbleIndex, lastSpawnTick, attackTargetIndex) are
 * shared by every enemy instance.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy extends Actor
{
    /**
     * Point the actor steers toward: moveTowardTarget approaches it for kind 3, and kind 33 uses
     * it as a jump destination, where a value of 0 or less means no target is pending.
     */
    public int targetX;
    public int targetY;
    /**
     * Sprite index passed to player.getSpriteX and getSpriteBounds by the align methods. It is
     * loaded from actorParams[1] for kinds 2 and 3 and zeroed for kind 39, which reuses it as a
     * countdown.
     */
    public int platformIndex;
    /**
     * Written by the align methods, with opposite conventions: alignToPlatform sets it when this
     * enemy lies left of the reference sprite, while alignToPlatformY sets it when the enemy lies
     * to the right.
     */
    public boolean facingLeft;
    /**
     * Pixel gap to the reference sprite: horizontal between facing box edges in alignToPlatform,
     * or own bottom minus sprite top in alignToPlatformY. It is negative when the boxes overlap.
     */
    public int edgeDistance;
    /**
     * Frames of upward push left in kind 2 state 6. It is loaded with 8 when leaving state 5 and
     * with 5 by turnAround, and the landing check waits for it to reach 0 or below.
     */
    public int recoverTimer;
    /**
     * Kind 2 uses this as the pause before the next decision in state 1, filled by nextSpawnDelay.
     * The grabber reuses it to count updates between vertical reversals while carrying the player.
     */
    public int windupTimer;
    /**
     * Shared by all enemies, so spacing computed by nextSpawnDelay applies across instances rather
     * than per enemy.
     */
    public static int lastSpawnTick;
    /**
     * Multipurpose counter: idle updates for kind 2, damage accumulated since the last counter for
     * kind 23, the alternating shot height for kind 33, and drops spawned for kind 39.
     */
    public int actionCounter;
    public int stepCounter;
    /**
     * Static index into actors chosen by pickRandomAttack, or -1 for none. Because it is static,
     * each kind 23 enemy reads and resets the same slot.
     */
    public static int attackTargetIndex;
    /**
     * turning and prevFacingLeft are captured by turnAround and read only by applyPhysics state 6
     * to pick the launch direction.
     */
    public boolean turning;
    public boolean prevFacingLeft;
    /**
     * Sensor results recomputed by updateSensors, which both kind 2 and kind 33 call each update
     * before reading them.
     */
    public boolean inAttackRange;
    public boolean hasLineOfSight;
    public boolean farFromPlayer;
    public boolean groundAhead;
    public boolean edgeAhead;
    /**
     * Thresholds compared with edgeDistance by updateSensors; initChase sets them to 72 and 16.
     */
    public int retreatDistance;
    public int attackDistance;

    public final void enterState(boolean restoring)
    {
        // The base class runs first so per-kind initialisation can overwrite what it set. Flag 512
        // is set for every kind, and kinds not listed get only this base setup.
        super.enterState(restoring);
        setFlag(512, true);
        switch (kind)
        {
            case 2:
                initChase();
                break;
            case 23:
                initHurt();
                break;
            case 3:
                initWander();
                break;
            case 39:
                initSpecial();
                break;
            case 33:
                initPatrol(restoring);
                break;
        }
    }

    public final void resetState(int x, int y)
    {
        super.resetState(x, y);
        // Each case picks the starting state that the setState call below applies. Kinds 23 and 39
        // keep the state they already hold.
        switch (kind)
        {
            case 2:
                energy = actorParams[0];
                state = 0;
                break;
            case 23:
                break;
            case 3:
                energy = actorParams[0];
                // Kind 3 restarts hovering in state 2 with 15 to 20 updates before it starts its
                // attack windup.
                tickTimer = GameCanvas.randomRange(15, 20);
                state = 2;
                break;
            case 39:
                break;
            case 33:
                energy = actorParams[0];
                // Picks a patrol mode in three near-equal bands. For example, roll 10 gives mode
                // 0, roll 50 gives mode 2, and roll 80 gives mode 1. The result overwrites
                // actorParams[1], which updatePatrol later reads as its type, so after a reset
                // that type is 0, 1 or 2.
                int roll = GameCanvas.randomRange(0, 99);
                if (roll < 33)
                    actorParams[1] = 0;
                else if (roll < 66)
                    actorParams[1] = 2;
                else
                    actorParams[1] = 1;
                // startMode changes state through changeState. The setState call further down then
                // re-applies whatever state it chose.
                startMode(actorParams[1]);
                break;
        }
        setFlag(4096, false);
        moveMode = 2;
        // state, set by the cases above, is applied as both current and previous state.
        // Cases that leave it untouched keep the value already held.
        setState(state, state);
        setFlag(2, false);
        // The move comes last so the position is placed after the flags, moveMode and state have
        // been reset.
        moveTo(x, y);
    }

    public final void update()
    {
        // Velocity is synced before the flag 1024 check, so even a frozen actor gets this sync;
        // movement, the kind logic and think are all skipped while flag 1024 is set.
        syncVelocity(true);
        if (hasFlag(1024))
            return;
        moveActor();
        switch (kind)
        {
            default:
                break;
            case 2:
                // Kind 2 splits between two machines: states 31 to 41 run the hovering attack
                // logic, and every other state runs the ground chase.
                if (isAttacking())
                    updateAttack();
                else
                    updateChase();
                break;
            case 3:
                updateWander();
                break;
            case 39:
                updateSpecial();
                break;
            case 23:
                updateCombat();
                break;
            case 33:
                updatePatrol();
                break;
        }
        // think runs after the kind routine so physics sees the state chosen during this update.
        think();
    }

    public final void think()
    {
        // primary marks kinds whose own physics ran this update, so the shared wall check and
        // super.think run once at the end.
        boolean primary = false;

        switch (kind)
        {
            default:
                break;
            case 2:
                // Kind 2 uses its own physics except in states 22 to 26, 29 and the attack range.
                // Those fall back to the base think with no extra physics.
                if (state != 22 && state != 23 && state != 25 && state != 24 && state != 29 && state != 26 && !isAttacking())
                {
                    primary = true;
                    applyPhysics();
                }
                else
                {
                    super.think();
                }
                break;
            case 33:
                primary = true;
                applyPatrolPhysics();
                break;
            case 3:
                // Kind 3 moves straight toward its target without super.think, so no base physics
                // or gravity applies to it. Kinds 23 and 39 do nothing here.
                moveTowardTarget();
                break;
        }

        if (primary)
        {
            // When stepBytes[6] is not standable and the actor moves opposite to the direction
            // flag 1 selects (applyPhysics walks toward positive x when flag 1 is set), horizontal
            // velocity is dropped before the base think.
            if (!GameCanvas.isStandable(Actor.stepBytes[6]) &&
                ((hasFlag(1) && velocityX < 0) || (!hasFlag(1) && velocityX > 0)))
            {
                velocityX = 0;
            }

            super.think();
        }
    }

    /**
     * Keeps the map box between cameraMinX and cameraMaxX plus 240 by shifting posX. With posX
     * 500, mapBox[2] 520 and maxX 510, x becomes 490, so the right edge sits on 510. Touching a
     * bound with <= or >= also stops horizontal velocity.
     */
    private void clampX()
    {
        int x = posX;
        int maxX = GameCanvas.cameraMaxX + 240;
        int minX = GameCanvas.cameraMinX;

        if (mapBox[2] >= maxX)
        {
            x = maxX - (mapBox[2] - posX);
            velocityX = 0;
        }

        if (mapBox[0] <= minX)
        {
            // Left-side case: with posX 110, mapBox[0] 90 and minX 100, x becomes 120, which moves
            // the left edge onto 100.
            x = posX - (mapBox[0] - minX);
            velocityX = 0;
        }

        moveTo(x, posY);
    }

    public final void trigger(boolean reverse)
    {
        // Only kind 2 reacts. The flag is forwarded to turnAround, which picks state 6 or 5 from
        // it.
        switch (kind)
        {
            case 2:
                turnAround(reverse);
                break;
            default:
                break;
        }
    }

    public final boolean isActionAllowed(int action)
    {
        // The accepted action numbers match the commands that performAction maps to states.
        // Command 5 is accepted only for kind 33, the only kind with a state for it, and unlisted
        // actions return false.
        boolean allowed = false;

        switch (action)
        {
            case 0:
                allowed = true;
                break;
            case 6:
            case 3:
            case 4:
            case 2:
            case 1:
                allowed = kind == 2 || kind == 33;
                break;
            case 5:
                allowed = kind == 33;
                break;
        }

        return allowed;
    }

    public final boolean isActive()
    {
        // An enemy for which checkKey0 holds reports inactive without consulting the base class.
        if (checkKey0())
            return false;

        return super.isActive();
    }

    public final void takeDamage(int amount)
    {
        // The amount is subtracted before any check, so zero or negative amounts still reach
        // energy. Only positive amounts trigger the player-side rewards below.
        energy -= amount;

        if (amount > 0)
        {
            if (player.state != 30)
            {
                // Each positive hit refills the player's energy by energyDrain, capped at
                // maxEnergy. For example, 95 plus 10 with a maximum of 100 gives 100. Player state
                // 30 receives no refill.
                player.currentEnergy += player.energyDrain;

                if (player.currentEnergy > player.maxEnergy)
                    player.currentEnergy = player.maxEnergy;
            }

            if (player.latchedOnce)
            {
                // latchedOnce is consumed by the first hit: it switches the player into flashing
                // with flashFrames restarted. From then on every positive hit while flashing
                // raises combo, and maxCombo keeps the peak.
                player.latchedOnce = false;
                player.fallingLatch = true;
                player.flashFrames = 0;
                player.flashing = true;
            }

            if (player.flashing)
            {
                player.combo++;
                if (player.combo > player.maxCombo)
                    player.maxCombo = player.combo;
            }
        }

        if (player.isVulnerable())
        {
            boolean facing = hasFlag(1);
            // The effect spawns 14 px to the side selected by flag 1 and 25 px above posY, with a
            // random state from 0 to 2.
            int offsetX = facing ? -14 : 14;
            Actor effect = spawnActor(18, posX + offsetX, posY - 25,
                                     GameCanvas.randomRange(0, 2));
            if (effect != null)
            {
                if (!GameCanvas.bloodyMode)
                    effect.state += 3;

                // The effect is mirrored through flag 1 to match this enemy's facing.
                effect.hitCooldown = 0;
                if (facing)
                    effect.setFlag(1, true);
            }
        }

        if (!player.isDead())
        {
            // Kind 3 is left out of this list, so it plays no hit sound here. A killing blow still
            // sounds for kind 2 in state 23 and kind 33 in state 7.
            if ((kind == 2 || kind == 23 || kind == 39) || kind == 33)
            {
                if (energy > 0 ||
                    (kind == 2 && state == 23) ||
                    (kind == 33 && state == 7))
                {
                    GameCanvas.playSound(-1);
                }
            }
        }
    }

    public final void drawHealthBar(Graphics g, int camX, int camY)
    {
        int x = posX - camX;
        int y = mapBox[1] - camY;
        // Unlisted kinds keep pct 1, colour 0 and a y taken from the map box top.
        int pct = 1;
        int color = 0;

        switch (kind)
        {
            case 23:
                return;
            case 39:
                return;
            case 2:
                y = posY - camY - 50;
                // pct is the share of starting energy. For example, energy 30 of actorParams[0]
                // 120 gives 25.
                pct = energy * 100 / actorParams[0];
                x -= 12;
                y -= 14;
                color = 65316;

                // No bar is drawn while kind 2 is in a hit, thrown or dying state.
                if (state == 7 || state == 22 ||
                    state == 23 || state == 28 ||
                    state == 29 || state == 25 ||
                    state == 24 || state == 16)
                    return;

                break;
            case 3:
                y = posY - camY - 30;
                pct = energy * 100 / actorParams[0];
                x -= 12;
                y -= 7;
                color = 65316;

                break;
            case 33:
                // In these states the bar shifts 30 px to the side chosen by flag 1, and in state
                // 8 this applies only before animation frame 4.
                if (state == 6 || state == 7 ||
                    state == 9 || (state == 8 && animIndex < 4) ||
                    state == 13 || state == 14 ||
                    state == 15)
                {
                    x += hasFlag(1) ? -30 : 30;
                }

                y = posY - camY - 50;
                pct = energy * 100 / actorParams[0];
                x -= 12;
                y -= 14;
                color = 65316;

                // Type 3 patrol enemies and the lethal knockback state 18 draw no bar.
                if (actorParams[1] == 3 || state == 18)
                    return;

                break;
        }

        // Negative energy clamps to 0, and a bar at 0 is skipped entirely, so an enemy at or below
        // zero energy shows nothing.
        if (pct < 0)
            pct = 0;

        if (pct == 0)
            return;

        drawBar(g, x, y, pct, color);
    }

    // Samples the tiles below the leading and trailing edges to decide whether walking on is safe.
    private void updateSensors()
    {
        // True when own box and the player's box overlap vertically. Both range tests require this
        // overlap.
        boolean vertical = (mapBox[1] <= player.mapBox[3]) &&
                           (mapBox[3] >= player.mapBox[1]);

        // Example: with edgeDistance 10 and attackDistance 16 on overlapping rows, inAttackRange
        // is true.
        inAttackRange = (edgeDistance <= attackDistance) && vertical;
        hasLineOfSight = player.overlapsBounds(hitBox, false) && vertical;
        // With retreatDistance 72, an edgeDistance of 72 or more counts as far.
        farFromPlayer = edgeDistance >= retreatDistance;

        // All samples are taken one pixel below the box bottom.
        int groundY = mapBox[3] + 1;
        // Samples go outward from the leading edge, which is mapBox[2] when flag 1 is set. t1 sits
        // at the edge, t2 16 px further and t3 32 px further, while t4 sits under the trailing
        // edge.
        int dir = hasFlag(1) ? 16 : -16;
        int lead = hasFlag(1) ? mapBox[2] : mapBox[0];
        byte t1 = GameCanvas.getTileAt(lead, groundY);
        lead = lead + dir;
        byte t2 = GameCanvas.getTileAt(lead, groundY);
        lead = lead + dir;
        byte t3 = GameCanvas.getTileAt(lead, groundY);
        byte t4 = GameCanvas.getTileAt(hasFlag(1) ? (int)mapBox[0] : (int)mapBox[2],
                                        groundY);

        // A slope, or a platform at the leading edge (lead minus two steps), is enough on its own.
        // Otherwise floor must exist under the edge, and floor or a platform under both further
        // samples.
        groundAhead = slopeFlag ||
            GameCanvas.findPlatform(this, lead - (dir << 1), groundY) ||
            ((GameCanvas.isFloor(t1) &&
              (GameCanvas.isFloor(t2) ||
               GameCanvas.findPlatform(this, lead - dir, groundY))) &&
             (GameCanvas.isFloor(t3) ||
              GameCanvas.findPlatform(this, lead, groundY)));

        // Requires ground under the trailing edge and a solid sample in slot 6 of stepBytes, which
        // updateSensors does not refresh itself.
        edgeAhead = GameCanvas.isFloor(t4) &&
                    GameCanvas.isStandable(Actor.stepBytes[6]);
    }

    /**
     * Refreshes facingLeft and edgeDistance against the player sprite given by platformIndex. With
     * own box 200..230 right of a sprite at 150..180, edgeDistance is 200 - 180 = 20. Equal x
     * positions leave both at their reset values of false and 0.
     */
    private void alignToPlatform()
    {
        int ownX = super.posXFixed;
        int platX = player.getSpriteX(platformIndex);
        int diff = ownX - platX;

        // Both outputs are reset first, so the equal-position case returns false and 0 rather than
        // stale values.
        facingLeft = false;
        edgeDistance = 0;

        short[] box = player.getSpriteBounds(platformIndex);

        if (diff > 0)
        {
            edgeDistance = mapBox[0] - box[2];
        }
        else if (diff < 0)
        {
            edgeDistance = box[0] - mapBox[2];
            facingLeft = true;
        }
    }

    /**
     * Vertical version used by kind 3. Own bottom 300 against a sprite top of 260 gives
     * edgeDistance 40, and facingLeft is true when own x exceeds the sprite's x.
     */
    private void alignToPlatformY()
    {
        int ownX = super.posXFixed;
        int platX = player.getSpriteX(platformIndex);
        facingLeft = (ownX - platX) > 0;
        short[] box = player.getSpriteBounds(platformIndex);
        edgeDistance = mapBox[3] - box[1];
    }

    /**
     * Returns a random 3 to 12 update delay, spaced so that scheduled moments stay at least 12
     * updates apart across all enemies, and records the moment in lastSpawnTick.
     */
    private static int nextSpawnDelay()
    {
        int tick = GameCanvas.frameCount;
        int delay = GameCanvas.randomRange(3, 12);
        int target = tick + delay;

        // With setting 2 equal to 1, the raw delay is returned and lastSpawnTick is left
        // untouched.
        if (Actor.getSetting(2) == 1)
            return delay;

        if ((target - lastSpawnTick) < 12)
        {
            // Example: frameCount 100, lastSpawnTick 95 and delay 5 give target 105, only 10 after
            // 95. Adding a roll of 20 gives 95 + 5 + 20 = 120, so 120 is stored and 25 is
            // returned.
            delay = lastSpawnTick + delay + GameCanvas.randomRange(10, 30);
            target = delay;
            delay = delay - lastSpawnTick;
        }

        lastSpawnTick = target;
        return delay;
    }

    public final void performAction(int cmd)
    {
        // State is synced before the command is mapped, so the new state replaces an up-to-date
        // one.
        syncState();
        int newState = 0;

        switch (kind)
        {
            case 33:
                // Kind 33 command mapping: 6 to 6, 3 to 13 with the player's damage applied at
                // once, 4 to 15, 5 to 14, 2 to 8 and 1 to 9. Any other command leaves newState at
                // 0.
                if (cmd == 6)
                    newState = 6;
                else if (cmd == 3)
                {
                    newState = 13;
                    takeDamage(player.damage);
                }
                else if (cmd == 4)
                    newState = 15;
                else if (cmd == 5)
                    newState = 14;
                else if (cmd == 2)
                    newState = 8;
                else if (cmd == 1)
                    newState = 9;
                break;
            case 2:
                // Kind 2 command mapping: 6 to 22, 3 to 28 with immediate damage, 4 to 29, 2 to 24
                // and 1 to 25. Command 5 and other kinds fall through to state 0.
                if (cmd == 6)
                    newState = 22;
                else if (cmd == 3)
                {
                    newState = 28;
                    takeDamage(player.damage);
                }
                else if (cmd == 4)
                    newState = 29;
                else if (cmd == 2)
                    newState = 24;
                else if (cmd == 1)
                    newState = 25;
                break;
        }

        if (cmd == 6)
        {
            // Command 6 makes this enemy the shared companion and moves it onto the player.
            // Other commands release that role only in non-patrol modes.
            PlayerSprite.companion = this;
            PlayerSprite.companion.moveTo(player.posX, player.posY);
        }
        else if (kind != 33 && PlayerSprite.companion == this)
        {
            // Command 3 does not release the companion role.
            if (cmd == 5 || cmd == 2 || cmd == 1 || cmd == 4)
                PlayerSprite.companion = null;
        }

        // Current and previous state are set together, so a later prevState check sees the
        // commanded state.
        setState(newState, newState);
    }

    /**
     * Sums this update's incoming damage from three sources. Callers read it and then call
     * clearDamageTaken, so each hit counts once.
     */
    public final int getDamageTaken()
    {
        int total = 0;

        // Kind 39 variant 3 in subPhase 3 takes only the base amount, ignoring hero contact and
        // player hits.
        if (kind == 39 &&
            actorParams[0] == 3 &&
            subPhase == 3)
        {
            return super.getDamageTaken();
        }

        // The hero's contact score counts only while the hero moves horizontally.
        if (hero != null && hero.velocityX != 0)
            total = hero.touchScore(this);

        total += player.computeHitDamage(this);
        total += super.getDamageTaken();

        return total;
    }

    /**
     * Tests a window around a point 30 px above the enemy's origin: vertically under 143 px and
     * horizontally at most 232 px. For example, an enemy at (400, 300) and the player at (600,
     * 200) give 70 and 200, so it passes.
     */
    private boolean isNearPlayer()
    {
        int cx = super.posX;
        int cy = super.posY;

        int px = player.posX;
        int py = player.posY;
        cy -= 30;

        if (Math.abs(py - cy) >= 143)
            return false;

        int dx = GameCanvas.distance(cx - px, 0);

        if (dx > 232)
            return false;

        return true;
    }

    /**
     * Horizontal-only variant with the same 232 px limit, used by the flying kind 39 routines.
     */
    private boolean isNearPlayerX()
    {
        int cx = super.posX;
        int px = player.posX;
        int dx = GameCanvas.distance(cx - px, 0);

        if (dx > 232)
            return false;

        return true;
    }

    /**
     * Competes for one of two shared target slots: enemies left of the player go for nearbyTarget,
     * and those at or right of it go for secondaryTarget. An empty slot is taken at once. A held
     * slot changes hands only when this enemy is strictly closer in fixed-point distance, so ties
     * keep the current holder.
     */
    private void registerNearest()
    {
        Actor other = null;
        Actor target = player;

        if (super.posXFixed < target.posXFixed)
            other = PlayerSprite.nearbyTarget;
        else
            other = PlayerSprite.secondaryTarget;

        if (other == null)
        {
            if (super.posXFixed < target.posXFixed)
                PlayerSprite.nearbyTarget = this;
            else
                PlayerSprite.secondaryTarget = this;
        }
        else
        {
            int holderDist = GameCanvas.distance(
                            target.posXFixed - other.posXFixed,
                            target.posYFixed - other.posYFixed);
            int ownDist = GameCanvas.distance(
                            target.posXFixed - super.posXFixed,
                            target.posYFixed - super.posYFixed);

            if (holderDist > ownDist)
            {
                if (super.posXFixed < target.posXFixed)
                    PlayerSprite.nearbyTarget = this;
                else
                    PlayerSprite.secondaryTarget = this;
            }
        }
    }

    private void initWander()
    {
        // The target starts on the enemy's own position, so atTarget holds until a setter moves
        // it.
        energy = actorParams[0];
        tickTimer = GameCanvas.randomRange(15, 20);
        platformIndex = actorParams[1];
        targetX = super.posX;
        targetY = super.posY;
        // Contact damage for kind 3 is fixed at 2.
        damage = 2;
    }

    /**
     * Kind 3 loop: hover beside the player (2), wind up (3), dive onto the player (4), rise above
     * the player and travel (1), then wait (0) or hover again. States 5 and 6 handle a hit and
     * death.
     */
    private void updateWander()
    {
        if (checkKey0())
            return;

        syncState();
        // The vertical alignment supplies facingLeft, which is used below to set flag 1 and to aim
        // contact damage.
        alignToPlatformY();

        int power = getDamageTaken();
        clearDamageTaken();

        // Hits landing during reaction states 5 and 6 are discarded, so a reaction is not
        // restarted while it plays.
        if ((power > 0) && (state != 5) && (state != 6))
        {
            takeDamage(power);

            if (hasEnergy())
                setState(5, 5);
            else
                setState(6, 6);
        }

        setFlag(1, !facingLeft);

        if (state == 2)
        {
            // Hovering counts tickTimer down and then starts the windup. Passing false to
            // setTargetBeside leaves the target unchanged.
            if (--tickTimer < 0)
                setState(3, 3);
            else
                setTargetBeside(false);

            // When the player's flag 1 matches facingLeft, the target is moved to the side offset.
            if (shouldTurn())
                setTargetBeside(true);
        }
        else if (state == 0)
        {
            // After the wait expires, the enemy heads to a point beside the player through state
            // 1.
            if (--tickTimer < 0)
            {
                setTargetBeside(true);
                setState(1, 1);
            }
        }
        else if (state == 1)
        {
            if (atTarget())
            {
                // On arrival the next state depends on prevState: 4 leads to a 15 to 25 update
                // wait in state 0, while 5 or 0 leads back to hovering in state 2 for 15 to 20
                // updates.
                if (prevState == 4)
                {
                    tickTimer = GameCanvas.randomRange(15, 25);
                    setState(0, 0);
                }
                else if (prevState == 5)
                {
                    tickTimer = GameCanvas.randomRange(15, 20);
                    setState(2, 2);
                }
                else if (prevState == 0)
                {
                    tickTimer = GameCanvas.randomRange(15, 20);
                    setState(2, 2);
                }
            }
        }
        else if (state == 3)
        {
            // Once flag 16 is set, the dive targets the centre top of the player's box.
            // moveTowardTarget moves at 14 and 18 px per update in state 4.
            if (hasFlag(16))
            {
                setTargetOnPlayer();
                setState(4, 4);
            }
        }
        else if (state == 4)
        {
            // Contact during the dive hurts the player. Reaching the dive point sends the enemy 40
            // px right and 30 px above the player.
            if (player.isInteractable(this))
                player.applyDamage(damage, facingLeft);

            if (atTarget())
            {
                setTargetAbovePlayer();
                setState(1, 1);
            }
        }
        else if (state == 7)
        {
            if (player.isInteractable(this))
                player.applyDamage(damage, facingLeft);
        }
        else if (state == 5)
        {
            // After the hit reaction, the enemy goes back beside the player.
            if (hasFlag(16))
            {
                setTargetBeside(true);
                setState(1, 1);
            }
        }
        else if (state == 6)
        {
            if (hasFlag(16))
            {
                // Death uses the removal sequence found throughout this class: flag 64 cleared,
                // moveMode 4, flag 4096 set, then the kill is credited.
                setFlag(64, false);
                moveMode = 4;
                setFlag(4096, true);
                player.recordKill(this);
            }
        }
    }

    private void moveTowardTarget()
    {
        if (checkKey1())
            return;

        // Each axis moves by at most the speed, clamped to the remaining distance, so the enemy
        // lands exactly on the target and atTarget's equality check can pass. For example, x 100
        // toward 130 at speed 7 gives 107, and a remaining 3 px step moves exactly 3.
        int dx = targetX - super.posX;
        int dy = targetY - super.posY;
        int speedX = 0;
        int speedY = 0;

        if (super.state == 4)
        {
            speedX = 14;
            speedY = 18;
        }
        else
        {
            speedX = 7;
            speedY = 7;
        }

        if (dx > 0)
            super.posX += (dx > speedX) ? speedX : dx;
        else
            super.posX -= (-dx > speedX) ? speedX : -dx;

        if (dy > 0)
            super.posY += (dy > speedY) ? speedY : dy;
        else
            super.posY -= (-dy > speedY) ? speedY : -dy;

        moveTo(super.posX, super.posY);
    }

    /**
     * Aims 60 px to one side of the player's box centre and 60 px above its top. With the player's
     * flag 1 set the point is to the left: a box 100..140 gives x 60, otherwise x 180.
     */
    private void setTargetBeside(boolean offset)
    {
        short[] box = player.mapBox;
        int x = (box[2] + box[0]) / 2;
        int y = box[1];
        boolean flag = player.hasFlag(1);

        if (offset)
        {
            targetX = flag ? x - 60 : x + 60;
            targetY = y - 60;
        }
    }

    private void setTargetOnPlayer()
    {
        short[] box = player.mapBox;
        int x = (box[2] + box[0]) / 2;
        int y = box[1];
        targetX = x;
        targetY = y;
    }

    /**
     * Aims 40 px right of the player's box centre and 30 px above its top.
     */
    private void setTargetAbovePlayer()
    {
        short[] box = player.mapBox;
        int x = (box[2] + box[0]) / 2;
        int y = box[1];
        targetX = x + 40;
        targetY = y - 30;
    }

    private boolean shouldTurn()
    {
        boolean flag = player.hasFlag(1);

        // True when the player's flag 1 equals facingLeft, in either the set or the cleared case.
        if ((flag && facingLeft) || (!flag && !facingLeft))
            return true;

        return false;
    }

    private boolean atTarget()
    {
        if (checkKey0())
            return false;

        // Requires exact equality, which moveTowardTarget's clamped steps make reachable.
        if (targetX == super.posX && targetY == super.posY)
            return true;

        return false;
    }

    /**
     * Kind 2 physics, run from think. Sensors are refreshed first so the state branches and the
     * later wall check use current values.
     */
    private void applyPhysics()
    {
        if (checkKey0())
            return;

        updateSensors();

        if (state == 2)
        {
            // Walking adds 1792 per call in the direction flag 1 selects. On a slope the vertical
            // speed is held at 1536 instead of 0.
            if (slopeFlag)
                velocityY = 1536;
            else
                velocityY = 0;

            velocityX += hasFlag(1) ? 1792 : -1792;
        }
        else if (state == 6)
        {
            // Launch: upward speed -2048 while recoverTimer stays positive, then gravity 1792. The
            // horizontal speed of 3072 follows prevFacingLeft when turning was set, and the
            // opposite side otherwise.
            recoverTimer--;

            if (recoverTimer > 0)
                velocityY = -2048;
            else
                accelY = 1792;

            if (turning)
            {
                velocityX = prevFacingLeft ? -3072 : 3072;
            }
            else
            {
                if (prevFacingLeft)
                    velocityX = 3072;
                else
                    velocityX = -3072;
            }

            accelX = 0;
        }
        else if (state == 4)
        {
            // Hit drift: 256 toward the side given by flag 2048.
            velocityX = (hasFlag(2048)) ? 256 : -256;

            if (PlayerSprite.blockedAhead)
            {
                // When PlayerSprite.blockedAhead is set, the box gap to the player is converted to
                // fixed point (<< 8) and used as the speed when it exceeds one pixel. For example,
                // a gap of 5 px gives 1280.
                int gap = hasFlag(2048) ?
                              (player.mapBox[2] - super.mapBox[0]) :
                              (super.mapBox[2] - player.mapBox[0]);
                int gapFixed = gap << 8;

                if (gapFixed > 256)
                    velocityX = (hasFlag(2048)) ? gapFixed : -gapFixed;
            }

            // The drift stops when edgeAhead is false.
            if (!edgeAhead)
                velocityX = 0;
        }
        else if (state == 43)
        {
            // The leap state only clamps to the screen and returns early, skipping the gravity
            // step below.
            clampX();
            return;
        }
        else
        {
            velocityX = 0;
            velocityY = 0;
            accelX = 0;
            accelY = 0;
        }

        // Airborne actors get gravity 1792, and landed ones lose vertical speed.
        if (!super.landed)
            accelY = 1792;
        else
            velocityY = 0;

        clampX();
    }

    private void updateChase()
    {
        // Recomputed first so every sensor and branch below sees this update's gap and side.
        alignToPlatform();

        if (actorParams[3] == 1 && hasEnergy() && isNearPlayer())
            registerNearest();

        // The enemy is removed without a kill credit when the actorParams[3] variant falls more
        // than 32 px past GameCanvas.viewRect[3], or when any variant's next top edge (velocity >>
        // 8 converts fixed to pixels) reaches layerPixelHeight[2].
        if ((actorParams[3] == 1 && (GameCanvas.viewRect[3] + 32) < mapBox[1]) ||
            ((mapBox[1] + (velocityY >> 8)) >= GameCanvas.layerPixelHeight[2]))
        {
            moveMode = 4;
            setFlag(4096, true);
            setFlag(64, false);
            return;
        }

        boolean lethal = false;
        int power = getDamageTaken();
        clearDamageTaken();
        updateSensors();

        // A hit is lethal when one update's damage alone reaches the full starting energy. For
        // example, 45 against actorParams[0] 40 is lethal.
        lethal = power >= actorParams[0];

        if (power > 0)
        {
            // Hits landing in any listed hit, dying, thrown or sliding state are dropped without
            // lowering energy.
            if ((state != 4) && (state != 7) &&
                (state != 22) && (state != 23) &&
                (state != 28) && (state != 29) &&
                (state != 25) && (state != 24) &&
                (state != 16) && (state != 20) &&
                (state != 19) && (state != 21))
            {
                takeDamage(power);

                // States 17 and 18 use a separate reaction branch further down.
                if ((state != 17) && (state != 18))
                {
                    if (hasEnergy())
                    {
                        setState(4, 4);
                    }
                    else
                    {
                        if (lethal)
                        {
                            // A lethal hit sends the enemy to state 16, knocked away from the
                            // player at 3840 horizontally and 1280 downward, and skips the rest of
                            // this update.
                            GameCanvas.playSound(-1);
                            changeState(16);
                            velocityX = (posX < player.posX) ? -3840 : 3840;
                            velocityY = 1280;
                            return;
                        }

                        // A non-lethal kill may become a player command (1 to 6) handled by
                        // performAction. When the result is 0, the enemy simply dies in state 7.
                        int blockCmd = player.computeBumpDamage(this);

                        if (blockCmd != 0)
                        {
                            performAction(blockCmd);
                        }
                        else
                        {
                            GameCanvas.playSound(-1);
                            setState(7, 7);
                        }
                    }
                }
                else
                {
                    if (hasEnergy())
                    {
                        // A hit in states 17 or 18 leads to 20 when the player is in state 105 and
                        // to 19 otherwise. A killing hit leads to state 21.
                        if (player.state == 105)
                            changeState(20);
                        else
                            changeState(19);
                    }
                    else
                    {
                        GameCanvas.playSound(-1);
                        changeState(21);
                    }
                }
            }
        }

        // actionCounter survives only across consecutive updates in states 0 and 9, so the idle
        // branch counts uninterrupted idling.
        if ((state != 0) && (state != 9))
            actionCounter = 0;

        if ((state != 0) && (state != 9))
        {
            if (state == 2)
            {
                // A walker attacks once it is in range. Losing sight or running out of ground
                // stops it, and the ground check comes last so it overrides an attack chosen in
                // the same update.
                if (hasLineOfSight)
                {
                    if (inAttackRange)
                    {
                        setFlag(1, facingLeft);
                        setState(3, 3);
                    }
                }
                else
                {
                    setState(0, 0);
                }

                if (!groundAhead)
                    setState(0, 0);
            }
            else if (state == 42)
            {
                if (hasFlag(16))
                {
                    changeState(43);
                    // Leap: 5120 fixed units forward along flag 1, upward speed -5120, and gravity
                    // 768.
                    velocityX = hasFlag(1) ? 5120 : -5120;
                    accelY = 768;
                    velocityY = -5120;
                }
            }
            else if (state == 43)
            {
                if (player.isInteractable(this))
                    player.applyDamage(damage, facingLeft);

                // The leap ends on landing, or on a slope while descending.
                if (super.landed || (slopeFlag && velocityY > 0))
                {
                    setFlag(1, facingLeft);
                    changeState(0);
                }
            }
            else if (state == 3)
            {
                if (hasFlag(16))
                {
                    // After the attack, the next decision waits for a nextSpawnDelay pause, which
                    // nextSpawnDelay spaces across all enemies.
                    setState(1, 1);
                    windupTimer = nextSpawnDelay();
                }
                else
                {
                    setFlag(1, facingLeft);

                    if (player.isInteractable(this))
                        player.applyDamage(damage, facingLeft);
                }
            }
            else if (state == 11)
            {
                if (boxesOverlap(player.mapBox, mapBox))
                    player.applyDamage(damage, facingLeft);
            }
            else if (state == 1)
            {
                // When the pause ends, the enemy attacks if in range. Otherwise it leaps
                // (actorParams[3] variant) or walks, which needs sight, distance and ground
                // together, or it goes idle.
                if (--windupTimer < 0)
                {
                    if (inAttackRange)
                    {
                        setFlag(1, facingLeft);
                        setState(3, 3);
                    }
                    else
                    {
                        if (hasLineOfSight && (farFromPlayer && groundAhead))
                        {
                            if (actorParams[3] == 1)
                            {
                                changeState(42);
                            }
                            else
                            {
                                setFlag(1, facingLeft);
                                setState(2, 2);
                            }
                        }
                        else
                        {
                            setState(0, 0);
                        }
                    }
                }
            }
            else if (state == 4)
            {
                if (hasFlag(16))
                {
                    setFlag(1, facingLeft);
                    setState(0, 0);
                }
            }
            else if (state == 5)
            {
                if (hasFlag(16))
                {
                    // Flag 1 is reversed and the 8-update launch of state 6 begins.
                    setFlag(1, !facingLeft);
                    setState(6, 6);
                    recoverTimer = 8;
                }
            }
            else if (state == 6)
            {
                if (super.landed && recoverTimer <= 0)
                {
                    // On landing after the launch, the player's damage is applied once more,
                    // leading to recovery in state 10 or death in state 7.
                    takeDamage(player.damage);

                    if (hasEnergy())
                    {
                        setState(10, 10);
                    }
                    else
                    {
                        GameCanvas.playSound(-1);
                        setState(7, 7);
                    }
                }
            }
            else if (state == 10)
            {
                player.releaseHelper(this);

                if (hasFlag(16))
                    setState(0, 0);
            }
            else if ((state == 7) || (state == 16))
            {
                player.releaseHelper(this);

                if (hasFlag(16))
                {
                    moveMode = 4;
                    setFlag(4096, true);
                    setFlag(64, false);
                    player.recordKill(this);
                }
            }
            else if (state == 22)
            {
                if (hasFlag(16))
                {
                    changeState(23);
                    player.releaseHelper(this);
                }
            }
            else if (state == 28)
            {
                if (hasFlag(16))
                    changeState(23);
            }
            else if (state == 25)
            {
                if (hasFlag(16))
                {
                    changeState(26);
                    // The slide moves at 4608 against flag 1's direction. tickTimer restarts to
                    // time the slide.
                    velocityX = hasFlag(1) ? -4608 : 4608;
                    tickTimer = 0;
                    setFlag(4096, true);
                }
            }
            else if (state == 26)
            {
                // Each slide update damages other overlapping kind 2 and kind 33 actors. The slide
                // ends on the tenth update, because the post-increment test is tickTimer > 8
                // starting from 0.
                updateAfterAttack();

                if (tickTimer++ > 8)
                {
                    tickTimer = 0;
                    changeState(27);
                }
            }
            else if ((state == 24) || (state == 29) ||
                     (state == 27))
            {
                player.releaseHelper(this);

                if (hasFlag(16))
                {
                    moveMode = 4;
                    setFlag(4096, true);
                    setFlag(64, false);
                    player.recordKill(this);
                }
            }
            else if (state == 17)
            {
                if (hasFlag(16))
                    changeState(18);
            }
            else if (state == 20)
            {
            }
            else if (state == 19)
            {
                if (hasFlag(16))
                    changeState(18);
            }
            else if (state == 18)
            {
            }
            else if (state == 21)
            {
                if (hasFlag(16))
                {
                    moveMode = 4;
                    setFlag(4096, true);
                    setFlag(64, false);
                    player.recordKill(this);

                    // When dying from state 21, the player is also released from states 103 to 105
                    // back to state 0.
                    if ((player.state == 103) ||
                        (player.state == 104) ||
                        (player.state == 105))
                    {
                        player.changeState(0);
                    }
                }
            }
        }
        else if (hasLineOfSight)
        {
            // Idle with sight: attack in range, leap for the actorParams[3] variant, walk when far
            // with ground ahead, or, when near but out of range, walk only on the fourth
            // consecutive idle update.
            if (inAttackRange)
            {
                setFlag(1, facingLeft);
                setState(3, 3);
            }
            else if (actorParams[3] == 1)
            {
                changeState(42);
            }
            else
            {
                if (farFromPlayer)
                {
                    if (groundAhead)
                    {
                        setFlag(1, facingLeft);
                        setState(2, 2);
                    }
                }
                else
                {
                    actionCounter++;
                    if ((actionCounter > 3) && groundAhead)
                    {
                        setFlag(1, facingLeft);
                        setState(2, 2);
                    }
                }
            }
        }
    }

    private void turnAround(boolean playerFacing)
    {
        // A player-facing turn launches through state 6 with 5 push updates and copies the
        // player's flag 1. Otherwise the hit reaction of state 5 is used.
        if (playerFacing)
        {
            setState(6, 6);
            recoverTimer = 5;
            setFlag(1, player.hasFlag(1));
        }
        else
        {
            setState(5, 5);
        }

        syncState();
        int x = posX;

        // Snaps 8 px clear of the player on the side given by the player's flag 1. For example,
        // player left 200, own right 180 and posX 170 give dist 20 and x 182, so the right edge
        // ends at 192.
        if (player.hasFlag(1))
        {
            int dist = player.mapBox[0] - mapBox[2];
            x += dist - 8;
            moveTo(x, posY);
            setFlag(1, true);
        }
        else
        {
            // Mirror case: the new left edge becomes the player's right edge plus 8.
            int dist = 8 - (mapBox[0] - player.mapBox[2]);
            x += dist;
            moveTo(x, posY);
            setFlag(1, false);
        }

        // These are stored after the move so applyPhysics state 6 can pick its launch side.
        // facingLeft here is the value from the last alignToPlatform.
        turning = playerFacing;
        prevFacingLeft = facingLeft;
    }

    private void initChase()
    {
        energy = actorParams[0];
        platformIndex = actorParams[1];
        tickTimer = 0;
        retreatDistance = 72;
        attackDistance = 16;
        stepCounter = 0;

        // Damage 3 only for the actorParams[3] variant with at least 50 energy. All others deal 2.
        if (energy >= 50)
        {
            if (actorParams[3] == 1)
                damage = 3;
            else
                damage = 2;
        }
        else
        {
            damage = 2;
        }
    }

    private boolean isAttacking()
    {
        if (checkKey1())
            return false;

        // States 31 to 41 inclusive form the hovering attack machine.
        if (state >= 31 && state <= 41)
            return true;

        return false;
    }

    private void updateAttack()
    {
        int score = getDamageTaken();
        clearDamageTaken();

        // Hits are ignored in reaction and dying states 34 to 41. A hit leads to 34 if the enemy
        // survives, or to falling death 35 with gravity 1792.
        if ((score > 0) && (state != 34) && (state != 35) &&
            (state != 36) && (state != 37) &&
            (state != 41) && (state != 38) &&
            (state != 39) && (state != 40))
        {
            takeDamage(score);

            if (hasEnergy())
            {
                changeState(34);
            }
            else
            {
                changeState(35);
                accelY = 1792;
            }
        }

        // Whenever the player stops hovering, the machine is pulled back to the base state 31,
        // unless it is already reacting or dying.
        if (!player.isHovering() && (state != 31) &&
            (state != 34) && (state != 35) &&
            (state != 36) && (state != 37) &&
            (state != 41))
        {
            changeState(31);
        }

        // The player is targeted while the enemy lives, except in states 38 to 40.
        if (hasEnergy() && (state != 38) &&
            (state != 39) && (state != 40))
        {
            this.setTarget(player);
        }

        if (state == 31)
        {
            if (!player.isHovering())
                return;

            // Offsets are own position minus the player's, in fixed point, so a positive dx means
            // the player lies to the left.
            int dx = super.posXFixed - player.posXFixed;
            int dy = super.posYFixed - player.posYFixed;
            int dist = GameCanvas.distance(dx, dy);
            syncCells();

            // Between 5120 and 30720 fixed units apart with no box overlap, the enemy dashes 768
            // per axis toward the player in state 32. At 30720 or more without overlap, nothing
            // happens.
            if ((dist > 5120) &&
                !boxesOverlap(player.mapBox, hitBox))
            {
                if ((dist < 30720) && (dist > 5120))
                {
                    changeState(32);

                    if (dx != 0)
                        velocityX = (dx > 0) ? -768 : 768;

                    if (dy != 0)
                        velocityY = (dy > 0) ? -768 : 768;
                }
            }
            else
            {
                // When close or overlapping, it waits out 31 more checks and then strikes in state
                // 33.
                if (tickTimer++ > 30)
                {
                    tickTimer = 0;
                    changeState(33);
                }
            }
        }
        else if (state == 32)
        {
            if (hasFlag(16))
                changeState(31);
        }
        else if (state == 33)
        {
            if (player.isInteractable(this))
                player.applyDamage(damage, facingLeft);

            if (hasFlag(16))
                changeState(31);
        }
        else if (state == 34)
        {
            if (hasFlag(16))
                changeState(31);
        }
        else if ((state == 35) ||
                 (state == 36) ||
                 (state == 37) ||
                 (state == 41))
        {
            // Death states end when flag 16 is set or on landing, whichever comes first.
            if (hasFlag(16) || super.landed)
            {
                moveMode = 4;
                setFlag(4096, true);
                setFlag(64, false);
                player.recordKill(this);
            }
        }
        else if ((state == 38) || (state == 39) ||
                 (state == 40))
        {
        }
    }

    /**
     * Damages overlapping kind 2 and kind 33 actors other than itself for 10. The side flag is
     * true when this enemy lies left of the other.
     */
    private void updateAfterAttack()
    {
        syncState();

        for (int j = 0; j < triggerCount; j++)
        {
            Actor other = triggerActors[j];

            if ((other.kind != 2) && (other.kind != 33))
                continue;

            if (other == this)
                continue;

            if (boxesOverlap(super.mapBox, other.mapBox))
            {
                other.applyDamage(10, (super.posXFixed - other.posXFixed) < 0);
            }
        }
    }

    private void initHurt()
    {
        // Kind 23 starts with energy from actorParams[4], the same value state 9 uses as the
        // reference for its heal checks.
        energy = actorParams[4];
        damage = 3;
        tickTimer = 0;
        actionCounter = 0;
        // Resets the shared static slot, which also clears any pick another kind 23 enemy made.
        attackTargetIndex = -1;
        registerBoss();
    }

    /**
     * Returns 2 when a launchable actor is configured (actorParams[0] not -1), the target is more
     * than 32 px away vertically, and it is not in state 8. Otherwise returns 1. Type 2 leads to
     * state 10, which launches actors[actorParams[0]].
     */
    private int attackTypeFor(Actor tgt)
    {
        int dy = Math.abs(super.posY - tgt.posY);
        short lim = actorParams[0];

        if ((lim != -1) && (dy > 32) && (tgt.state != 8))
            return 2;

        return 1;
    }

    /**
     * Counts the slots in actorParams[1..3] not equal to -1 and picks randomly among the first
     * count slots. For example, 7, 9, -1 yields 7 or 9. It returns -1 when all three are -1.
     */
    private int pickRandomAttack()
    {
        int count = 0;

        for (int i = 0; i < 3; i++)
        {
            if (actorParams[1 + i] != -1)
                count++;
        }

        if (count == 0)
            return -1;

        int idx = GameCanvas.randomRange(0, count - 1);
        return actorParams[1 + idx];
    }

    private void updateCombat()
    {
        // actorParams[6] equal to 1 disables this routine completely.
        if (actorParams[6] == 1)
            return;

        alignToPlatform();

        if (hasEnergy() && isNearPlayer())
            registerNearest();

        int score = getDamageTaken();

        // At skill 2 or higher, damage is halved, rounding up. For example, 7 becomes 7 - 3 = 4.
        if (GameCanvas.skill >= 2)
            score = score - (score >> 1);

        clearDamageTaken();

        // Hits during attack, grab and reaction states are dropped, as are hits after energy has
        // run out.
        if ((score > 0) && (energy > 0) && (state != 9) &&
            (state != 5) && (state != 14) &&
            (state != 13) && (state != 12) &&
            (state != 6) && (state != 7) &&
            (state != 8))
        {
            takeDamage(score);

            if (hasEnergy())
            {
                // The flinch to state 9 is skipped while the player holds this enemy as
                // targetSprite, but the damage still adds to actionCounter.
                if (PlayerSprite.targetSprite != this)
                    changeState(9);

                actionCounter += score;
            }
            else
            {
                // On death the boss display is cleared. The actorParams[7] variant exits through
                // state 12, the other through state 14. A player grabbing this enemy is released
                // to state 6.
                GameCanvas.clearBoss();
                actionCounter = 0;

                if (actorParams[7] == 1)
                    changeState(12);
                else
                    changeState(14);

                player.recordKill(this);

                if (PlayerSprite.targetSprite == this)
                {
                    player.changeState(6);
                    PlayerSprite.targetSprite = null;
                }
            }
        }

        Actor tgt = player;

        if (state == 0)
        {
            int type = attackTypeFor(tgt);

            // Type 1 within 48 px waits out 18 checks and then attacks through state 12. Farther
            // away, it walks toward the target at 1432 once grounded and with no pending attack
            // index.
            if (type == 1)
            {
                int dx = super.posX - tgt.posX;

                if (Math.abs(dx) <= 48)
                {
                    if (tickTimer++ > 17)
                    {
                        tickTimer = 0;
                        changeState(12);
                        setTarget(tgt);
                    }
                }
                else if (super.onGround && (attackTargetIndex == -1))
                {
                    changeState(1);
                    setTarget(tgt);
                    velocityX = hasFlag(1) ? -1432 : 1432;
                }
            }
            else
            {
                // Type 2 waits out 21 checks before launching through state 10.
                if (tickTimer++ > 20)
                {
                    tickTimer = 0;
                    changeState(10);
                    setTarget(tgt);
                }
            }
        }
        else if (state == 1)
        {
            if (hasEnergy())
            {
                int dx = super.posX - tgt.posX;
                // Walking relies on the base think for movement and returns to state 0 within 48
                // px.
                super.think();

                if (Math.abs(dx) <= 48)
                    changeState(0);
            }
            else
            {
                super.think();

                // The dead walk-off variant is removed on the seventh update of state 1.
                if (++tickTimer > 6)
                {
                    tickTimer = 0;
                    moveMode = 4;
                    setFlag(4096, true);
                    setFlag(64, false);
                }
            }
        }
        else if (state == 5)
        {
            if (player.isInteractable(this))
            {
                // Contact in this state deals double damage, for example 3 becomes 6.
                int dmg = damage;
                if (state == 5)
                    dmg = dmg << 1;

                player.applyDamage(dmg, facingLeft);
            }

            if (hasFlag(16))
                changeState(0);
        }
        else if (state == 6)
        {
            if (hasFlag(16))
            {
                changeState(7);

                // With no chosen actor, the enemy hops at -1074 under gravity 1792. Otherwise it
                // targets actors[attackTargetIndex] for the glide in state 7.
                if (attackTargetIndex == -1)
                {
                    accelY = 1792;
                    velocityY = -1074;
                }
                else
                {
                    setTarget(actors[attackTargetIndex]);
                }
            }
        }
        else if (state == 7)
        {
            setFlag(8192, true);

            if (attackTargetIndex != -1)
            {
                Actor tgtActor = actors[attackTargetIndex];
                int dx = Math.abs(super.posXFixed - tgtActor.posXFixed);
                int dy = Math.abs(super.posYFixed - tgtActor.posYFixed);
                int dist = GameCanvas.distance(dx, dy);
                int vx = 0;
                int vy = 0;

                // Steps at most 3840 fixed units per update along the line to the target. If
                // distance returns 10000 for offsets 6000 and 8000, the step is 2304 and 3072.
                // Within 3840 the whole remaining offset is used, so the next update finds zero
                // and snaps into state 8.
                if (dist < 3840)
                {
                    vx = dx;
                    vy = dy;
                }
                else
                {
                    vx = dx * 3840 / dist;
                    vy = dy * 3840 / dist;
                }

                if ((vx == 0) && (vy == 0))
                {
                    changeState(8);
                    setPosition(tgtActor.posXFixed, tgtActor.posYFixed);
                }
                else
                {
                    if (super.posXFixed > tgtActor.posXFixed)
                        vx = -vx;

                    if (super.posYFixed > tgtActor.posYFixed)
                        vy = -vy;

                    setPosition(super.posXFixed + vx, super.posYFixed + vy);
                }
            }
            else
            {
                // Without a target, the enemy falls under accelY with speed capped at 3840, then
                // re-reads the tiles under it.
                velocityY = velocityY + accelY;

                if (velocityY > 3840)
                    velocityY = 3840;

                setPosition(super.posXFixed, super.posYFixed + velocityY);
                syncState();
                sampleTiles();

                if (GameCanvas.isFloor(Actor.stepBytes[0]))
                {
                    // Lands on a 16 px row: a bottom of 165 gives row 10, so y becomes 159.
                    int tileY = super.mapBox[3] >> 4;
                    moveTo(super.posX, (tileY << 4) - 1);
                    changeState(8);
                }
            }
        }
        else if (state == 8)
        {
            if (hasFlag(16))
            {
                tickTimer = 0;
                changeState(0);
            }
        }
        else if (state == 9)
        {
            if (hasFlag(16))
            {
                int startEnergy = actorParams[4];
                int hpPerHeal = actorParams[5];

                // Heals when the energy lost is an exact multiple of actorParams[5]. For example,
                // 100 start and 25 per step: energy 75 gives 25 % 25 = 0 and enters state 13,
                // while 80 does not.
                if ((energy < startEnergy) && ((startEnergy - energy) % hpPerHeal == 0))
                {
                    tickTimer = 0;
                    changeState(13);
                }
                else if (actionCounter > GameCanvas.randomRange(50, 80))
                {
                    actionCounter = 0;
                    changeState(12);
                }
                else
                {
                    changeState(0);
                }
            }
        }
        else if (state == 10)
        {
            if (hasFlag(16))
            {
                changeState(0);
                int idx = actorParams[0];
                // The launched actor appears 34 px ahead (by flag 1) and 56 px above, with a
                // velocity of one tenth of its fixed-point offset to the player.
                actors[idx].setFlag(2, false);
                actors[idx].setFlag(64, true);
                actors[idx].moveMode = 1;
                int offX = hasFlag(1) ? -34 : 34;
                int offY = -56;
                actors[idx].moveTo(super.posX + offX, super.posY + offY);
                int vx = player.posXFixed - actors[idx].posXFixed;
                int vy = player.posYFixed - actors[idx].posYFixed;
                actors[idx].velocityX = vx / 10;
                actors[idx].velocityY = vy / 10;
            }
        }
        else if (state == 12)
        {
            if (hasFlag(16))
            {
                // The dead actorParams[7] variant walks off through state 1 at -3580 with flag 1
                // set, dropping the shared interactSprite.
                if ((actorParams[7] == 1) && (energy <= 0))
                {
                    changeState(1);
                    velocityX = -3580;
                    setFlag(1, true);
                    PlayerSprite.interactSprite = null;
                    tickTimer = 0;
                }
                else if (attackTargetIndex != -1)
                {
                    changeState(6);
                    // The enemy is pushed 4096 fixed units down, and attackTargetIndex is cleared so
                    // the next state 12 picks again.
                    setPosition(super.posXFixed, super.posYFixed + 4096);
                    attackTargetIndex = -1;
                }
                else
                {
                    attackTargetIndex = pickRandomAttack();

                    if (attackTargetIndex != -1)
                    {
                        // A picked index is kept for rolls below 7 from randomRange(0, 9) and
                        // leads to state 6. Otherwise it is dropped and the enemy attacks in state
                        // 5.
                        if (GameCanvas.randomRange(0, 9) < 7)
                        {
                            changeState(6);
                            return;
                        }
                        else
                        {
                            attackTargetIndex = -1;
                        }
                    }

                    changeState(5);
                }
            }
        }
        else if (state == 13)
        {
            // Healing opens a window of 36 updates. A key press in that window, while the living
            // player overlaps the hitbox, starts the grab sequence through 15, 16, 17 and 19 and
            // pins the player.
            if (tickTimer++ > 35)
            {
                tickTimer = 0;
                changeState(0);
            }
            else if (GameCanvas.isKeyPressed(262656))
            {
                syncCells();

                if ((player.energy > 0) && player.overlapsBounds(hitBox, true))
                {
                    tickTimer = 0;
                    player.changeState(75);
                    player.moveTo(super.posX, super.posY);
                    player.setFlag(1, hasFlag(1));
                    changeState(15);
                    PlayerSprite.targetSprite = this;
                }
            }
        }
        else if (state == 14)
        {
            if (hasFlag(16))
            {
                setFlag(64, false);
                setFlag(4096, true);
            }
        }
        else if (state == 15)
        {
            if (hasFlag(16))
                changeState(16);
        }
        else if (state == 16)
        {
            // The hold advances after 51 updates, but returns to 0 as soon as the player clears
            // targetSprite.
            if (tickTimer++ > 50)
            {
                tickTimer = 0;
                changeState(17);
            }
            else if (PlayerSprite.targetSprite == null)
            {
                changeState(0);
            }
        }
        else if (state == 17)
        {
            if (tickTimer++ > 30)
            {
                tickTimer = 0;
                changeState(19);
                player.changeState(78);
            }
            else if (PlayerSprite.targetSprite == null)
            {
                changeState(0);
            }
        }
        else if (state == 18)
        {
            // Counts updates and then restores the state held before, through prevState.
            tickTimer = tickTimer + 1;
            if (hasFlag(16))
                changeState(prevState);
        }
        else if (state == 19)
        {
            // The player is held on the enemy until flag 16 is set, then takes 10 damage and the
            // enemy returns to state 0.
            player.moveTo(super.posX, super.posY);
            if (hasFlag(16))
            {
                changeState(0);
                player.applyDamage(10, hasFlag(1));
            }
        }
    }

    private void initPatrol(boolean restoring)
    {
        energy = actorParams[0];
        actionCounter = 0;
        damage = 3;
        targetX = 0;
        targetY = 0;
        short type = actorParams[1];
        startMode(type);
        setFlag(4096, false);

        // Only a restored type 3 enemy becomes bossActor and spawns its linked kind 18 actor. The
        // index is kept in linkedActor for release on death.
        if (type == 3 && restoring)
        {
            bossActor = this;
            linkedActor = spawnActorAt(18, player.posX, player.posY, 0, 11);
        }
    }

    private void updatePatrol()
    {
        // Decremented each update. Idle states act once it drops below zero, and states 2, 3 and
        // 36 fire when it passes exactly 0.
        tickTimer--;
        short type = actorParams[1];
        boolean near = isNearPlayer();
        alignToPlatform();

        // Type 0 never competes for the shared target slots.
        if (type != 0 && hasEnergy() && near)
            registerNearest();

        // Facing is updated before the sensors so groundAhead samples ahead of the new flag 1
        // direction.
        updateFacing();
        updateSensors();
        int power = getDamageTaken();

        if (type == 3 && GameCanvas.skill >= 2)
            power -= power >> 1;

        clearDamageTaken();
        boolean lethal = power >= actorParams[0];

        if (power > 0)
        {
            // A hit landing during charge, jump or slam states makes the player call
            // alignToPlatform, unless the player is dead or in state 30.
            if ((state == 24 || state == 21 || state == 23 ||
                 state == 22 || state == 33 || state == 27 ||
                 (state == 28 && animIndex < 8)) &&
                !player.isDead() && player.state != 30)
            {
                player.alignToPlatform();
            }

            if (isVulnerable())
            {
                takeDamage(power);

                // A grabbed enemy in state 13 takes the damage but no reaction.
                if (state == 13)
                    return;

                if (lethal)
                {
                    GameCanvas.playSound(-1);
                    changeState(18);
                    velocityX = (posX < player.posX) ? -3840 : 3840;
                    velocityY = 1280;
                    return;
                }

                // A surviving enemy falls to 31 if the player is dead, or flinches in state 4
                // while above half energy. For example, 35 of 60 is above 30. At half or less, a
                // bump command from the player may take over.
                if (hasEnergy())
                {
                    if (player.isDead())
                    {
                        changeState(31);
                    }
                    else if (energy > actorParams[0] / 2)
                    {
                        changeState(4);
                    }
                    else
                    {
                        int blockCmd = player.computeBumpDamage(this);

                        if (blockCmd != 0)
                            performAction(blockCmd);
                        else
                            changeState(4);
                    }
                }
                else
                {
                    GameCanvas.playSound(-1);
                    changeState(5);
                }
            }
        }

        // Contact damages the player each update, except when this enemy is in state 10 while the
        // player is in companion state.
        if ((!player.isCompanionState() || state != 10) && player.isInteractable(this))
            player.applyDamage(damage, hasFlag(1));

        // A landing slam hurts every other actor inside the attack box.
        if (state == 10 && hasFlag(65536))
        {
            for (int j = 0; j < triggerCount; j++)
            {
                Actor other = triggerActors[j];

                if (other != this && boxesOverlap(extraBox, other.mapBox))
                {
                    boolean fromLeft = super.posXFixed - other.posXFixed < 0;
                    // The damage equals the other actor's own remaining energy.
                    other.applyDamage(other.energy, fromLeft);
                }
            }
        }

        switch (state)
        {
            case 0:
            case 20:
            case 26:
                // Idle modes 0, 20 and 26 choose their next move only after the timer runs out and
                // while near the player.
                if (tickTimer < 0 && near)
                {
                    updateIdle();
                    return;
                }
                break;
            case 1:
                if (hasFlag(16))
                {
                    // The fire state alternates by actionCounter. tickTimer 4 makes the shot come
                    // on the fourth update after this.
                    changeState(actionCounter == 0 ? 2 : 3);
                    tickTimer = 4;
                    return;
                }
                break;
            case 2:
            case 3:
                if (tickTimer == 0)
                {
                    int shotY = super.posY;
                    // The shot height alternates between 41 and 19 px above posY. Its speed of 895
                    // goes right when facingLeft is true.
                    int offY = actionCounter == 0 ? -41 : -19;
                    Actor shot = spawnActor(34, super.posX, shotY + offY, 16);

                    if (shot != null)
                    {
                        if (facingLeft)
                            shot.setFlag(1, true);

                        shot.velocityX = facingLeft ? 895 : -895;
                        shot.setFlag(64, true);
                    }

                    actionCounter = actionCounter == 0 ? 1 : 0;
                }

                if (hasFlag(16))
                {
                    tickTimer = 15;
                    startMode(type);
                    return;
                }
                break;
            case 4:
                if (hasFlag(16))
                {
                    startMode(type);
                    return;
                }
                break;
            case 5:
            case 15:
            case 18:
                // For type 3, the boss display clears on the first death animation frame, and
                // removal also releases the linked actor spawned by initPatrol.
                if (animIndex == 0 && type == 3)
                    GameCanvas.clearBoss();

                if (hasFlag(16))
                {
                    moveMode = 4;
                    setFlag(4096, true);
                    setFlag(64, false);

                    if (PlayerSprite.companion == this)
                        PlayerSprite.companion = null;

                    player.recordKill(this);

                    if (type == 3)
                    {
                        actors[linkedActor].releaseSub();
                        return;
                    }
                }
                break;
            case 6:
                if (hasFlag(16))
                {
                    changeState(7);
                    return;
                }
                break;
            case 8:
            case 9:
                if (hasFlag(16))
                {
                    // The jump goes backward when flag 1 differs from being in state 8. For
                    // example, flag 1 set in state 8 gives +2685, with upward speed -3222 and
                    // gravity 1074.
                    boolean backwards = hasFlag(1) ^ state == 8;
                    setAnim(10, 0, 3);
                    velocityX = backwards ? -2685 : 2685;
                    velocityY = -3222;
                    accelY = 1074;

                    if (PlayerSprite.companion == this)
                    {
                        PlayerSprite.companion = null;
                        return;
                    }
                }
                break;
            case 10:
                // Horizontal motion stops while airborne or outside the camera range.
                if (!super.onGround || mapBox[0] < GameCanvas.cameraMinX || mapBox[2] > GameCanvas.cameraMaxX + 240)
                    velocityX = 0;

                if (super.landed)
                {
                    // Landing starts animation 11 and a shake of 5 updates at amplitude 4.
                    setAnim(11, -1, 3);
                    PlayerSprite.shakeFrames = 5;
                    PlayerSprite.shakeAmplitude = 4;
                    return;
                }
                break;
            case 11:
                if (hasFlag(16))
                {
                    // Costs 10 energy. The enemy continues to state 12 if some energy remains, or
                    // dies in state 5.
                    energy -= 10;

                    if (hasEnergy())
                    {
                        changeState(12);
                        return;
                    }

                    changeState(5);
                    return;
                }
                break;
            case 12:
            case 32:
                if (hasFlag(16))
                {
                    startMode(type);
                    return;
                }
                break;
            case 13:
                if (hasFlag(16))
                {
                    changeState(7);
                    return;
                }
                break;
            case 14:
                if (hasFlag(16) && super.landed)
                {
                    startMode(type);

                    if (PlayerSprite.companion == this)
                    {
                        PlayerSprite.companion = null;
                        return;
                    }
                }
                break;
            case 21:
                if (hasFlag(16))
                {
                    // Charges only with more than 6 px of gap and ground ahead: speed 1074 plus
                    // 537 per update toward the side from facingLeft. Otherwise it slams in place
                    // with a shake.
                    if (edgeDistance > 6 && groundAhead)
                    {
                        changeState(22);
                        velocityX = facingLeft ? 1074 : -1074;
                        accelX = facingLeft ? 537 : -537;
                        return;
                    }

                    changeState(24);
                    PlayerSprite.shakeFrames = 5;
                    PlayerSprite.shakeAmplitude = 4;
                    return;
                }
                break;
            case 22:
                // Losing ground restarts the mode, but the gap check still runs in the same
                // update.
                if (!groundAhead)
                    startMode(type);

                if (edgeDistance < 20)
                {
                    setFlag(128, true);
                    changeState(23);
                    return;
                }
                break;
            case 23:
                // Inside 6 px the charge brakes to a stop.
                if (edgeDistance < 6)
                {
                    velocityX = 0;
                    accelX = 0;
                }

                if (hasFlag(16))
                {
                    changeState(24);
                    PlayerSprite.shakeFrames = 5;
                    PlayerSprite.shakeAmplitude = 4;
                    return;
                }
                break;
            case 24:
                if (hasFlag(16))
                {
                    changeState(25);
                    return;
                }
                break;
            case 25:
                if (hasFlag(16))
                {
                    startMode(type);
                    tickTimer = 10;
                    return;
                }
                break;
            case 27:
                if (hasFlag(16))
                {
                    changeState(28);
                    // The jump starts at upward speed -6265 with gravity 1074.
                    accelY = 1074;
                    velocityY = -6265;

                    if (targetX > 0)
                    {
                        int gap = Math.abs(targetX - super.posX);

                        if (gap > 16)
                        {
                            // Horizontal speed is chosen from the gap, the gravity and the launch
                            // speed. A 100 px gap gives 25600 * 1074 / 12530, about 2194.
                            velocityX = Math.abs((gap << 8) * accelY / (velocityY * 2));
                            velocityX = super.posX < targetX ? velocityX : -velocityX;
                            return;
                        }

                        targetX = 0;
                        targetY = 0;
                        int dz = player.posY - super.posY;

                        // Close to the target, the target is cleared. A player more than 80 px
                        // above triggers a high jump at -9308, and one more than 80 px below
                        // triggers a jump toward a level waypoint at -6086, both at 1432.
                        if (dz < -80)
                        {
                            velocityX = 1432;
                            velocityX = facingLeft ? velocityX : -velocityX;
                            velocityY = -9308;
                            return;
                        }

                        int ledgeX;

                        if (dz > 80 && (ledgeX = findWaypointX()) > 0)
                        {
                            velocityX = 1432;
                            velocityX = ledgeX > super.posX ? velocityX : -velocityX;
                            velocityY = -6086;
                            return;
                        }
                        break;
                    }

                    if (edgeDistance > 13 && groundAhead)
                    {
                        // With no target, the jump aims 6 px short of the gap. For example,
                        // edgeDistance 46 gives 10240 * 1074 / 12530, about 877.
                        velocityX = Math.abs(((edgeDistance - 6) << 8) * accelY / (velocityY * 2));
                        velocityX = facingLeft ? velocityX : -velocityX;
                        return;
                    }
                }
                break;
            case 28:
                if (super.landed)
                {
                    setFlag(128, true);
                    changeState(29);
                    return;
                }
                break;
            case 29:
                if (hasFlag(16))
                {
                    changeState(30);
                    PlayerSprite.shakeFrames = 5;
                    PlayerSprite.shakeAmplitude = 4;
                    return;
                }
                break;
            case 30:
                if (hasFlag(16))
                {
                    startMode(type);
                    tickTimer = 10;
                    return;
                }
                break;
            case 31:
                if (hasFlag(16))
                {
                    if (hasEnergy())
                    {
                        changeState(32);
                        return;
                    }

                    changeState(5);
                    return;
                }
                break;
            case 33:
                if (hasFlag(16))
                {
                    startMode(type);
                    tickTimer = 10;
                    return;
                }
                break;
            case 36:
            {
                Actor shot;

                // The shot fires when the countdown of 8 set by updateIdle passes 0. It appears 13
                // px to the flag 1 side and travels at 1432.
                if (tickTimer == 0 &&
                    (shot = spawnActor(34, super.posX + (hasFlag(1) ? 13 : -13), super.posY, 35)) != null)
                {
                    if (facingLeft)
                        shot.setFlag(1, true);

                    shot.velocityX = facingLeft ? 1432 : -1432;
                    shot.setFlag(64, true);
                }

                if (hasFlag(16))
                {
                    startMode(type);
                    tickTimer = 10;
                }
                break;
            }
            default:
                break;
        }
    }

    private void applyPatrolPhysics()
    {
        if (checkKey1())
            return;

        if (!super.landed)
        {
            // Gravity 1074 applies while airborne, except for the current companion while the
            // player is in companion state.
            if (PlayerSprite.companion != this || !player.isCompanionState())
                accelY = 1074;
        }
        else if (velocityY > 0)
        {
            accelY = 0;
            velocityY = 0;
            velocityX = 0;
        }

        keepOnScreen();
    }

    /**
     * Same bounds as clampX but with strict comparisons and no velocity change. With mapBox[0] 90,
     * minX 100 and posX 110, x becomes 120.
     */
    private void keepOnScreen()
    {
        int x = posX;
        int maxX = GameCanvas.cameraMaxX + 240;
        int minX = GameCanvas.cameraMinX;

        if (mapBox[2] > maxX)
            x = maxX - (mapBox[2] - posX);

        if (mapBox[0] < minX)
            x = posX - mapBox[0] + minX;

        moveTo(x, posY);
    }

    // Picks the closest waypoint lying on the enemy's own level as the jump target.
    private void pickLevelWaypoint()
    {
        if (checkKey1())
            return;

        Actor[] waypoints = new Actor[3];
        // Candidates are the three actors indexed by actorParams[2..4]. A level waypoint lies
        // within 16 px vertically. An existing target (both coordinates positive) is replaced only
        // by a waypoint nearer in x, and with no level waypoint the target is unchanged.
        waypoints[0] = actors[actorParams[2]];
        waypoints[1] = actors[actorParams[3]];
        waypoints[2] = actors[actorParams[4]];

        for (int i = 0; i < 3; i++)
        {
            int dz = Math.abs(waypoints[i].posY - super.posY);

            if (dz < 16)
            {
                if (targetX > 0 && targetY > 0)
                {
                    if (Math.abs(waypoints[i].posX - super.posX) < Math.abs(targetX - super.posX))
                    {
                        targetX = waypoints[i].posX;
                        targetY = waypoints[i].posY;
                    }
                }
                else
                {
                    targetX = waypoints[i].posX;
                    targetY = waypoints[i].posY;
                }
            }
        }
    }

    /**
     * Returns the x of the first level waypoint (within 16 px vertically) lying more than 16 px
     * away horizontally, or -1 when there is none.
     */
    private int findWaypointX()
    {
        Actor[] waypoints = new Actor[3];
        waypoints[0] = actors[actorParams[2]];
        waypoints[1] = actors[actorParams[3]];
        waypoints[2] = actors[actorParams[4]];

        for (int i = 0; i < 3; i++)
        {
            int dz = Math.abs(waypoints[i].posY - super.posY);

            if (dz < 16 && Math.abs(waypoints[i].posX - super.posX) > 16)
                return waypoints[i].posX;
        }

        return -1;
    }

    private void startMode(int mode)
    {
        if (checkKey1())
            return;

        // Modes 0, 1 and 2 map to idle states 0, 20 and 26. Any other mode picks a level waypoint
        // when the player is more than 80 px away vertically, clears the target otherwise, and
        // idles in 26.
        if (mode == 0)
            changeState(0);
        else if (mode == 1)
            changeState(20);
        else if (mode == 2)
            changeState(26);
        else
        {
            int dy = Math.abs(player.posY - super.posY);

            if (dy > 80)
                pickLevelWaypoint();
            else
                targetX = 0;

            changeState(26);
        }
    }

    private void updateIdle()
    {
        int type = actorParams[1];

        // Type 3 jumps when a target is pending. Otherwise a 0 to 99 roll splits evenly: within 55
        // px it chooses between slam 33 and jump 27, and farther away between jump 27 and a shot
        // in 36.
        if (type == 3)
        {
            if (targetX > 0)
                changeState(27);
            else
            {
                int roll = GameCanvas.randomRange(0, 99);
                if (edgeDistance < 55)
                {
                    if (roll > 49)
                        changeState(33);
                    else
                        changeState(27);
                }
                else
                {
                    if (roll > 49)
                    {
                        changeState(27);
                    }
                    else
                    {
                        changeState(36);
                        tickTimer = 8;
                    }
                }
            }
        }
        else
        {
            // Other types advance their idle state to its action: 0 to 1, 20 to 21, 26 to 27.
            if (state == 0)
                changeState(1);
            else if (state == 20)
                changeState(21);
            else if (state == 26)
                changeState(27);
        }
    }

    /**
     * Never vulnerable in states 4, 5 and 18. Otherwise it is vulnerable whenever the player is
     * dead or in state 30, and else only outside the attack, thrown and jump states, with state 28
     * counting once animation frame 8 is reached.
     */
    public final boolean isVulnerable()
    {
        if (state != 5 && state != 4 && state != 18)
        {
            if (!player.isDead() && player.state != 30)
            {
                if (state != 6 && state != 7 && state != 14 &&
                    state != 8 && state != 9 && state != 15 &&
                    state != 18 && state != 24 && state != 21 &&
                    state != 23 && state != 22 && state != 27 &&
                    state != 33 && (state != 28 || animIndex >= 8))
                {
                    return true;
                }

                return false;
            }

            return true;
        }

        return false;
    }

    private void updateFacing()
    {
        // Facing stays frozen in action states. Otherwise flag 1 points toward a target more than
        // 16 px away, where set means the target lies at larger x.
        if (state != 3 && state != 2 && state != 4 &&
            state != 24 && state != 23 && state != 25 &&
            state != 30 && state != 28 && state != 29 &&
            state != 5 && (state < 6 || state > 15))
        {
            int gap = Math.abs(targetX - super.posX);

            if (targetX > 0 && gap >= 16)
            {
                setFlag(1, super.posX < targetX);
                return;
            }

            // Near the target with the player more than 80 px below, it faces a level waypoint if
            // one exists.
            if (targetX > 0 && gap < 16 && player.posY - super.posY > 80)
            {
                int ledgeX;

                if ((ledgeX = findWaypointX()) > 0)
                {
                    setFlag(1, ledgeX > super.posX);
                    return;
                }
            }
            else
            {
                // Otherwise it faces the player sprite, since facingLeft from alignToPlatform is
                // true when the sprite lies to the right.
                setFlag(1, facingLeft);
            }
        }
    }

    private void initSpecial()
    {
        actionCounter = 0;
        tickTimer = 0;
        // Energy for kind 39 comes from actorParams[2]. actorParams[0] selects the variant and
        // actorParams[1] the number of drops.
        energy = actorParams[2];

        // Variant 1 uses extent 90. The other variants keep their default.
        if (actorParams[0] == 1)
            extent = 90;

        // Starts the grabber's hit countdown at zero so the first hit counts.
        platformIndex = 0;
    }

    private void updateSpecial()
    {
        short variant = actorParams[0];

        // Variants 0, 1 and 3 each have a routine. Other values leave the actor idle.
        switch (variant)
        {
            case 0:
                updateFastDropper();
                return;
            case 1:
                updateSlowDropper();
                return;
            case 3:
                updateGrabber();
                break;
            default:
                break;
        }
    }

    private void updateFastDropper()
    {
        if (checkKey0())
            return;

        short count = actorParams[1];

        switch (state)
        {
            case 0:
                // Cruises at 895. After a run of drops, flag 256 makes it climb at -1432 and be
                // removed on the 27th update.
                velocityX = hasFlag(1) ? 895 : -895;

                if (hasFlag(256))
                {
                    velocityY = -1432;

                    if (tickTimer++ > 25)
                    {
                        setFlag(256, false);
                        moveMode = 4;
                        setFlag(64, false);
                        setFlag(4096, true);
                    }
                    break;
                }

                // On the 17th update it starts dropping. tickTimer 10 makes the first drop come on
                // the second update of state 7.
                if (tickTimer++ > 15)
                {
                    tickTimer = 10;
                    changeState(7);
                }
                break;
            case 7:
                if (isNearPlayerX())
                    registerNearest();

                velocityX = hasFlag(1) ? 1253 : -1253;

                // After that, drops come every 12 updates, since the counter restarts at 0 and
                // fires once it exceeds 10.
                if (tickTimer++ > 10)
                {
                    tickTimer = 0;

                    // Once actorParams[1] drops have been made, it returns to cruising with flag
                    // 256 set, which leads to the exit climb.
                    if (actionCounter >= count)
                    {
                        actionCounter = 0;
                        changeState(0);
                        setFlag(256, true);
                        break;
                    }

                    Actor drop = spawnActor(40, super.posX, super.posY, 3);
                    // Each drop inherits the dropper's speed plus 0 to 2048 toward the flag 1
                    // side, and falls at 3072.
                    drop.velocityX = (hasFlag(1) ? 1 : -1) * GameCanvas.randomRange(0, 2048) + velocityX;
                    drop.velocityY = 3072;
                    actionCounter++;
                }
                break;
            default:
                break;
        }

        // Moves itself directly from its velocity instead of through base physics.
        setPosition(super.posXFixed + velocityX, super.posYFixed + velocityY);
    }

    private void updateSlowDropper()
    {
        short count = actorParams[1];

        switch (state)
        {
            case 12:
                velocityX = hasFlag(1) ? 716 : -716;

                if (hasFlag(256))
                {
                    velocityY = -1432;

                    if (tickTimer++ > 25)
                    {
                        setFlag(256, false);
                        moveMode = 4;
                        setFlag(64, false);
                        setFlag(4096, true);
                    }
                    break;
                }

                if (tickTimer++ > 15)
                {
                    // Slow variant: entering with tickTimer 30 puts the first drop on the second
                    // update, and later drops come every 32 updates.
                    tickTimer = 30;
                    changeState(15);
                }
                break;
            case 15:
                if (isNearPlayerX())
                    registerNearest();

                velocityX = hasFlag(1) ? 716 : -716;

                if (tickTimer++ > 30)
                {
                    tickTimer = 0;

                    if (actionCounter >= count)
                    {
                        actionCounter = 0;
                        changeState(12);
                        setFlag(256, true);
                        break;
                    }

                    Actor drop = spawnActor(40, super.posX, super.posY, 2);
                    // Drops spread 512 to 2048 beyond the dropper's speed and fall slowly at 768.
                    drop.velocityX = (hasFlag(1) ? 1 : -1) * GameCanvas.randomRange(512, 2048) + velocityX;
                    drop.velocityY = 768;
                    actionCounter++;
                }
                break;
            default:
                break;
        }

        setPosition(super.posXFixed + velocityX, super.posYFixed + velocityY);
    }

    private void updateGrabber()
    {
        int power = getDamageTaken();

        if (GameCanvas.skill >= 2)
            power -= power >> 1;

        clearDamageTaken();

        // platformIndex doubles as a short invulnerability timer here.
        if (platformIndex > 0)
            platformIndex--;

        // Hits count only while energy remains, the countdown is 0, and the enemy is not already
        // recoiling. Each counted hit starts 10 updates of immunity.
        if (power > 0 && energy > 0 && platformIndex == 0 && state != 6)
        {
            takeDamage(power);
            platformIndex = 10;

            if (hasEnergy())
            {
                if (state == 0 || state == 7)
                    changeState(6);
            }
            else
            {
                // On death a player held in subPhase 2 is released to falling state 8. Phase 4
                // then plays out the death.
                if (subPhase == 2)
                {
                    player.changeState(8);
                    player.accelY = 1792;
                    PlayerSprite.targetSprite = null;
                }

                if (state != 13)
                    changeState(1);

                subPhase = 4;
                extent = defaultExtents[kind];
                player.recordKill(this);
            }
        }

        if (state == 6)
        {
            // The recoil resumes prevState, except that a recoil from state 7 in subPhase 1
            // returns to 0. The phase logic is skipped while recoiling.
            if (hasFlag(16))
            {
                if (subPhase == 1 && prevState == 7)
                {
                    changeState(0);
                    return;
                }

                changeState(prevState);
            }
            return;
        }

        switch (subPhase)
        {
            case 0:
                if (state == 0)
                {
                    velocityX = hasFlag(1) ? 895 : -895;

                    // Patrols between the waypoints in actorParams[3] and [4], dropping until
                    // actorParams[1] drops are made, each on the update after more than 20 have
                    // been counted.
                    if (actionCounter < actorParams[1] && tickTimer++ > 20)
                    {
                        tickTimer = 0;
                        Actor drop = spawnActor(40, super.posX, super.posY, 3);
                        drop.velocityX = (hasFlag(1) ? 1 : -1) * GameCanvas.randomRange(0, 2048) + velocityX;
                        drop.velocityY = 3072;
                        actionCounter++;
                        changeState(7);
                    }

                    if (reachedPathEnd())
                    {
                        actionCounter = 0;

                        // The first path end turns around through state 16, which sets flag 256.
                        // The next path end clears it and enters state 1, then 2 and subPhase 1.
                        if (hasFlag(256))
                        {
                            setFlag(256, false);
                            changeState(1);
                        }
                        else
                        {
                            changeState(16);
                        }
                    }
                }
                else if (state == 7)
                {
                    velocityX = hasFlag(1) ? 895 : -895;

                    if (hasFlag(16))
                        changeState(0);

                    if (reachedPathEnd())
                    {
                        actionCounter = 0;

                        if (hasFlag(256))
                        {
                            setFlag(256, false);
                            changeState(1);
                        }
                        else
                        {
                            changeState(16);
                        }
                    }
                }
                else if (state == 16)
                {
                    if (hasFlag(16))
                    {
                        changeState(0);
                        setFlag(1, !hasFlag(1));
                        setFlag(256, true);
                    }
                }
                else if (state == 1)
                {
                    if (hasFlag(16))
                    {
                        setFlag(1, !hasFlag(1));
                        changeState(2);
                        subPhase = 1;
                    }
                }
                else if (state == 13)
                {
                    if (hasFlag(16))
                    {
                        short waypoint;

                        // After a hero collision in state 13, the grabber reappears on the
                        // actorParams[3] waypoint facing flag 1 set.
                        if ((waypoint = actorParams[3]) >= 0)
                            moveTo(actors[waypoint].posX, actors[waypoint].posY);

                        changeState(2);
                        setFlag(1, true);
                    }
                }
                else if (state == 2 && hasFlag(16))
                {
                    changeState(0);
                }

                setPosition(super.posXFixed + velocityX, super.posYFixed + velocityY);
                return;
            case 1:
                if (isNearPlayerX())
                    registerNearest();

                if (state == 2)
                {
                    if (hasFlag(16))
                    {
                        changeState(0);
                        // Phase 1 starts by spawning a kind 5 actor 30 px right and 35 px above,
                        // whose index goes into the shared bubbleIndex.
                        PlayerSprite.bubbleIndex = spawnActorAt(5, super.posX + 30, super.posY - 35, 0, 25);
                        return;
                    }
                    break;
                }

                if (state == 0)
                {
                    // Hovering in place, it drops every 12 updates with a wider spread of 1432 to
                    // 4475.
                    if (tickTimer++ > 10)
                    {
                        tickTimer = 0;
                        Actor drop = spawnActor(40, super.posX, super.posY, 3);
                        drop.velocityX = (hasFlag(1) ? 1 : -1) * GameCanvas.randomRange(1432, 4475) + velocityX;
                        drop.velocityY = 3072;
                        actionCounter++;
                        changeState(7);
                    }
                }
                else if (state == 7 && hasFlag(16))
                {
                    changeState(0);
                }

                syncState();

                // A player above it, in state 8 and overlapping its box, is caught: the bubble is
                // released, the player is set to state 141 and pinned, and subPhase 2 begins.
                if (player.posY < super.posY && player.state == 8 &&
                    player.overlapsBounds(mapBox, true))
                {
                    if (PlayerSprite.bubbleIndex != -1)
                    {
                        actors[PlayerSprite.bubbleIndex].releaseSub();
                        PlayerSprite.bubbleIndex = -1;
                    }

                    subPhase = 2;
                    changeState(17);
                    tickTimer = 0;
                    actionCounter = 0;
                    PlayerSprite.targetSprite = this;
                    player.changeState(141);
                    player.setTarget(this);
                    player.moveTo(super.posX, super.posY);
                    return;
                }
                break;
            case 2:
                if (state == 17)
                {
                    // After 21 updates the enemy starts carrying the player at -1790, with a new
                    // bubble 42 px above.
                    if (tickTimer++ > 20)
                    {
                        tickTimer = 0;
                        changeState(19);
                        player.changeState(143);
                        velocityY = -1790;
                        windupTimer = 0;
                        PlayerSprite.bubbleIndex = spawnActorAt(5, super.posX, super.posY - 42, 0,
                                GameCanvas.randomRange(0, 1) == 0 ? 8 : 10);
                        return;
                    }
                    break;
                }

                if (state == 18)
                {
                    if (hasFlag(16) && hasEnergy())
                    {
                        changeState(17);
                        return;
                    }
                    break;
                }

                if (state == 19)
                {
                    setPosition(super.posXFixed, super.posYFixed + velocityY);
                    player.moveTo(super.posX, super.posY);

                    if (PlayerSprite.bubbleIndex >= 0)
                        actors[PlayerSprite.bubbleIndex].moveTo(super.posX, super.posY - 42);

                    // The vertical direction reverses every 11 updates. Each reversal to upward
                    // while flag 256 is set counts once, and the third such reversal drops the
                    // player and enters subPhase 3.
                    if (++windupTimer > 10)
                    {
                        velocityY = -velocityY;
                        windupTimer = 0;

                        if (velocityY < 0 && hasFlag(256))
                        {
                            setFlag(256, false);

                            if (++actionCounter > 2)
                            {
                                actionCounter = 0;
                                changeState(1);
                                subPhase = 3;
                                extent = 90;
                                player.changeState(8);
                                player.accelY = 1792;
                                PlayerSprite.targetSprite = null;
                                return;
                            }

                            changeState(17);
                            player.changeState(141);
                            tickTimer = 0;
                            return;
                        }
                    }

                    // Without flag 256, the carry ends after 21 updates by flinging the player
                    // upward at -3938 with gravity 179 and releasing the bubble.
                    if (tickTimer++ > 20 && !hasFlag(256))
                    {
                        tickTimer = 0;
                        changeState(20);
                        player.changeState(144);
                        player.velocityY = -3938;
                        player.accelY = 179;
                        PlayerSprite.targetSprite = null;
                        actors[PlayerSprite.bubbleIndex].releaseSub();
                        PlayerSprite.bubbleIndex = -1;
                        return;
                    }
                    break;
                }

                if (state == 20 && hasFlag(16))
                {
                    changeState(1);
                    subPhase = 3;
                    extent = 90;
                    short waypoint;

                    // Entering phase 3 snaps to the height of the actorParams[3] waypoint when one
                    // is set.
                    if ((waypoint = actorParams[3]) >= 0)
                    {
                        moveTo(super.posX, actors[waypoint].posY);
                        return;
                    }
                }
                break;
            case 3:
                if (isNearPlayerX())
                    registerNearest();

                if (state == 1)
                {
                    if (hasFlag(16))
                    {
                        changeState(14);
                        return;
                    }
                    break;
                }

                if (state == 14)
                {
                    if (hasFlag(16))
                    {
                        tickTimer = 0;
                        changeState(12);
                        return;
                    }
                    break;
                }

                if (state == 12)
                {
                    velocityX = hasFlag(1) ? 716 : -716;

                    // It turns at path ends, otherwise drops through state 15 every 32 updates.
                    if (reachedPathEnd())
                    {
                        setFlag(1, !hasFlag(1));
                    }
                    else if (tickTimer++ > 30)
                    {
                        tickTimer = 0;
                        changeState(15);
                    }

                    setPosition(super.posXFixed + velocityX, super.posYFixed + velocityY);

                    // Hitting the hero in state 19 resets to subPhase 0 through state 13 and deals
                    // 40 to itself.
                    if (collidesWithHero())
                    {
                        changeState(13);
                        subPhase = 0;
                        extent = defaultExtents[kind];
                        applyDamage(40, false);
                        return;
                    }
                    break;
                }

                if (state == 15)
                {
                    velocityX = hasFlag(1) ? 716 : -716;
                    setPosition(super.posXFixed + velocityX, super.posYFixed + velocityY);

                    if (hasFlag(16))
                    {
                        Actor drop = spawnActor(40, super.posX, super.posY, 2);
                        drop.velocityX = velocityX;
                        drop.velocityY = 768;
                        changeState(12);
                    }

                    if (collidesWithHero())
                    {
                        changeState(13);
                        subPhase = 0;
                        extent = defaultExtents[kind];
                        applyDamage(40, false);
                        return;
                    }
                }
                break;
            case 4:
                // The boss display is cleared each update of the death phase. subPhase 5
                // afterwards matches no case, so no further phase logic runs.
                GameCanvas.clearBoss();

                if (hasFlag(16))
                {
                    moveMode = 4;
                    setFlag(4096, true);
                    setFlag(64, false);
                    setFlag(8, false);
                    subPhase = 5;
                }
                break;
            default:
                break;
        }
    }

    // Stops on the waypoint ahead once this frame's step would reach or pass it.
    private boolean reachedPathEnd()
    {
        if (velocityX == 0)
            return false;

        short waypointIndex;

        // Rightward motion checks the actorParams[4] waypoint and leftward motion the
        // actorParams[3] one. A negative index disables the check.
        if (velocityX > 0)
            waypointIndex = actorParams[4];
        else
            waypointIndex = actorParams[3];

        if (waypointIndex < 0)
            return false;

        Actor waypoint = actors[waypointIndex];
        int dir = velocityX > 0 ? 1 : -1;

        // Also true once the waypoint is behind. For example, a waypoint 500 fixed units ahead
        // with velocity 716 stops the enemy and snaps it onto the waypoint.
        if ((waypoint.posXFixed - super.posXFixed) * dir <= velocityX * dir)
        {
            velocityX = 0;
            moveTo(waypoint.posX, super.posY);
            return true;
        }

        return false;
    }

    private boolean collidesWithHero()
    {
        // Only a hero in state 19 that is not in moveMode 4 can collide. Both actors are synced so
        // the box test uses current boxes.
        if (hero != null && hero.state == 19 && hero.moveMode != 4)
        {
            syncState();
            hero.syncState();

            if (boxesOverlap(hero.mapBox, mapBox))
                return true;

            return false;
        }

        return false;
    }
}
