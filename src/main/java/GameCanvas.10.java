/*
 * Runs the per-tick player update and the rank, pickup and zone rules it relies on, keeping all
 * game state in static fields shared with the rest of the canvas. updatePlayer clamps the hero to
 * the map, decays the rank, then takes one of three paths: a timed handover when cinematic or
 * heroDucking is set, on-foot control when playerOnFoot is true (aiming, targeting, approaching
 * approachTarget, riding riddenUnit), or steering and zone checks otherwise. advanceRank and
 * applyEffect change the same rank fields (currentRank, menuState, rankDecay) that the decay loop
 * lowers. currentTarget holds the current target, and bits in dirtyFlags mark what must be
 * redrawn. Positions are 8.8 fixed point, so a value shifted right by 8 gives whole units.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    static int blastScale;
    private static int[] levelParams;
    private static byte[] levelData;
    private static int[] colorTable;
    private static byte[] tileData;
    private static byte[] spriteData;
    private static byte[] mapData;
    private static byte[] soundData;
    static byte[] tileMap;
    private static byte[] colorData;
    static short[] coordTable;
    private static short[] frameDurations;
    static short[] enemyTypes;
    static short[] frameSizes;
    static short[] costTable;
    private static String archiveName;
    private static int[] sineTable;
    private static short textCount;
    private static byte[] textBytes;
    private static int[] textOffsets;
    private static int loadedText;
    private static Player musicPlayer;
    private static ByteArrayInputStream[] soundStreams;
    private static String[] mimeTypes;
    private static byte[] cutsceneData;
    private static int gameState;
    private static int busyFlag;
    static int cursor;
    private static boolean redrawNeeded2;
    private static boolean gamePaused;
    private static boolean dirty2;
    private static String statusText;
    static boolean copEnabled;
    private static Sprite backdropSprite;
    private static Image splashImage;
    static Graphics screenGraphics;
    static byte[] keyStates;
    private static int lastPressedKey;
    private static long currentTime;
    private static long elapsedTicks;
    private static int cooldown;
    static int[][] collisionGrid;
    static short[][] animationTable;
    private static byte[] rotationRecords;
    static boolean alarmTriggered;
    static int actionCount2;
    /**
     * Actions set this to -30 when they start; updatePlayer ends the action and drops the target
     * once it exceeds 30.
     */
    static int actionPhase;
    /**
     * Counts the approach to approachTarget in steps of 125 from zero; the approach is given up at
     * 3000, that is after 24 steps.
     */
    private static int approachTime;
    static int animStep;
    public static boolean debugMode;
    private static boolean[] achievementFlags;
    static Sprite2 hero;
    static byte cameraRotation;
    static byte cursorX2;
    static byte bulletDir;
    static byte itemAnim;
    static short bonus;
    /**
     * Entries 1 to 5 hold the packed timers that applyEffect creates or extends; a zero entry
     * means none is running.
     */
    static final int[] actionTimers;
    static short cooldownValue;
    static Sprite2 currentTarget;
    static Sprite2 riddenUnit;
    static Sprite2 approachTarget;
    private static Sprite2 focus;
    private static Sprite2 aimTarget;
    static int currentZone;
    /**
     * Current rank, 0 to 5; advanceRank raises it, the decay loop and effect 8 lower it, and it
     * indexes colorTable, mapData and the rows of levelData.
     */
    static int currentRank;
    /**
     * Rank points: a rank is gained when they reach colorTable[currentRank] and lost when they fall
     * below colorTable[currentRank - 1].
     */
    private static int menuState;
    /**
     * Decay accumulator: updatePlayer adds 125 per tick and takes one rank point per 400; a
     * rank-up sets it to -100 to delay the next loss.
     */
    private static int rankDecay;
    static boolean playerOnFoot;
    static boolean cinematic;
    static boolean gameOver2;
    static boolean bossActive;
    static boolean heroDucking;
    static boolean blockAttacks;
    private static byte firstRun;
    static int animIndex;
    private static long lastActionTime;
    public static int dirtyFlags;
    static boolean hasRecord;
    private static short[] shapeIndex;
    static int activeMission;
    static int currentCommand;
    private static int targetAreaX;
    private static int targetAreaY;
    private static int targetAreaW;
    private static int targetAreaH;
    static boolean audioSuspended;
    static boolean fontLoaded;
    private static int delayTimer;
    static Sprite2 focusUnit;
    private static String playerName;
    private static int dialogTarget;
    private static int dialogSource;
    static int cooldown2;
    private static int battleState;
    private static boolean blocked;
    private static byte activeSlot2;
    static boolean canJump;
    private static int bgZ;
    /**
     * The map's width and height in whole units; positions are compared against them after a left
     * shift by 8.
     */
    private static int mapPixelWidth;
    private static int mapPixelHeight;
     /**
      * Advances the hero by one tick, choosing the control mode from cinematic, heroDucking,
      * debugMode, playerOnFoot and bossActive, and returns early on death or when a handover has
      * reset the level.
      */
     private static void updatePlayer() {
    // Keeps the hero inside one unit of each map edge; with mapPixelWidth 40 the largest x is
    // 39 << 8 = 9984.
    hero.x = Math.max(1, hero.x);
    hero.x = Math.min(hero.x, mapPixelWidth - 1 << 8);
    hero.y = Math.max(1, hero.y);
    hero.y = Math.min(hero.y, mapPixelHeight - 1 << 8);
    updateNearbyTiles();
    // Tile updates run before the death check, so they happen even on a tick that ends here.
    if (checkDeathState()) {
      return;
    }
    // Rank decay; alarmTriggered pauses the point loss, but the warning flag below can still be
    // set.
    if (currentRank > 0) {
      // Flags the HUD when the accumulator is at most one step below zero, so the next 125 brings
      // it to zero or above.
      if (rankDecay < 0 && 125 >= -rankDecay) {
        dirtyFlags |= 0x10;
      }
      if (!alarmTriggered) {
        rankDecay += 125;
        // Starting from -100, ticks give 25, 150, 275, 400; on the fourth tick one point is lost
        // and 0 is carried into the next tick.
        while (rankDecay >= 400) {
          menuState--;
          int prevLevel = currentRank;
          // One lost point can drop several ranks; with colorTable[1] at 50 and menuState falling
          // to 49, currentRank goes from 2 to 1.
          while (currentRank >= 1 && menuState < colorTable[currentRank - 1]) {
            currentRank--;
          }
          if (currentRank <= 0) {
            menuState = 0;
            currentRank = 0;
          }
          if (prevLevel != currentRank) {
            dirtyFlags |= 0x10;
            if (currentRank != 0) {
              addMessage(new StringBuffer().append(getString(56)).append(currentRank).toString(), 0, true);
            }
          }
          // bgZ always follows the rank, including rank 0 after a full reset.
          bgZ = mapData[currentRank];
          rankDecay -= 400;
        }
      }
    }
    // Both modes drop the target and the ridden unit every tick and hand over once actionCount2
    // exceeds 30.
    if (cinematic || heroDucking) {
      currentTarget = null;
      riddenUnit = null;
      hero.setPose(0);
      updateCameraTarget();
      if (actionCount2 > 30) {
        if (cinematic || heroDucking) {
          randomRange(hero.attrs[10], hero.attrs[9]);
        }
        // rotationRecords holds rows of 11 bytes per cameraRotation; cinematic reads columns 10 and
        // 9, heroDucking reads columns 8 and 7.
        if (activeMission == 0 && cameraRotation != 1) {
          cursorX2 = 0;
          bulletDir = 49;
        } else if (cinematic) {
          cursorX2 = rotationRecords[cameraRotation * 11 + 10];
          bulletDir = rotationRecords[cameraRotation * 11 + 9];
        } else if (heroDucking) {
          cursorX2 = rotationRecords[cameraRotation * 11 + 8];
          bulletDir = rotationRecords[cameraRotation * 11 + 7];
        }
        // This test comes after the table lookup, so slot 0 with rotation 0 always ends with
        // cursorX2 0 and bulletDir 56, whatever the row holds.
        if (activeMission == 0 && cameraRotation == 0) {
          cursorX2 = 0;
          bulletDir = 56;
          loadResources(true);
        } else if ((activeSlot2 != -1 ? 1 : 0) != 0 && (activeMission != -1 || blocked)) {
          bulletDir = activeSlot2;
          itemAnim = 3;
          loadResources(true);
        } else {
          loadResources(false);
        }
        // Health is set to 40 only when itemAnim is zero or more; cooldownValue is set to 100
        // either way.
        cooldownValue = 100;
        if (itemAnim >= 0) {
          hero.stats[0] = 40;
          bonus = 40;
        }
        removeAllActors();
        updateStatusBar();
        resetLevel(true);
        return;
      }
    } else {
      if (!debugMode) {
        if (playerOnFoot) {
          // Every break from this block lands on the vertical clamp that follows it, so no exit
          // skips that clamp.
          actionBlock:
          {
            if (bossActive) {
              byte state = hero.attrs[3];
              // Clears a new timer flagged by applyEffect once the hero's timer passes that
              // state's frame duration.
              if (gameOver2 && hero.timer > frameDurations[state]) {
                normalizeTimers();
                gameOver2 = false;
                dirtyFlags |= 4;
                hero.timer = 0;
              }
              // Aim mode (flag 8 in state 5): direction input moves aimTarget instead of the hero.
              if ((hero.flags & 8) != 0 && state == 5) {
                int slot;
                if ((slot = pickSlot()) >= 0) {
                  int index = slot << 1;
                  // The direction entry is shifted by 11, multiplied by 125, divided by blastScale
                  // and shifted right by 8; an entry of 1 with blastScale 1000 gives 2048 * 125 /
                  // 1000 >> 8 = 1.
                  int dx = (Sprite2.directionTable[index] << 11) * 125 / blastScale >> 8;
                  int dy = (Sprite2.directionTable[index + 1] << 11) * 125 / blastScale >> 8;
                  aimTarget.x += dx;
                  aimTarget.y += dy;
                  // 28416 is 111 << 8, so the aim point stays within 111 units of the hero on each
                  // axis.
                  if (Math.abs(aimTarget.x - hero.x) > 28416) {
                    aimTarget.x -= dx;
                  }
                  if (Math.abs(aimTarget.y - hero.y) > 28416) {
                    aimTarget.y -= dy;
                  }
                  // 2048 is 8 << 8, leaving an 8-unit margin on every map edge.
                  if (aimTarget.x < 2048) {
                    aimTarget.x = 2048;
                  }
                  if (aimTarget.x > mapPixelWidth - 8 << 8) {
                    aimTarget.x = mapPixelWidth - 8 << 8;
                  }
                  if (aimTarget.y < 2048) {
                    aimTarget.y = 2048;
                  }
                  if (aimTarget.y > mapPixelHeight - 8 << 8) {
                    aimTarget.y = mapPixelHeight - 8 << 8;
                  }
                }
                hero.flags &= ~0x18;
                hero.flags |= 8;
                // The hero is linked to the old target before currentTarget is replaced by the
                // aim point.
                if (keyStates[6] == 1) {
                  actionPhase = -30;
                  hero.link(4, currentTarget);
                  currentTarget = aimTarget;
                } else if (keyStates[1] < 0) {
                  hero.flags &= ~0x18;
                  centerCameraOn(hero);
                  break actionBlock;
                }
                // The cooldown test passes when cooldown2 is zero or below, or when no waypoint
                // slot is active.
                if (keyStates[12] < 0 && canJump && (cooldown2 <= 0 || cooldown2 > 0 && activeMission < 0)) {
                  if (!gameOver2) {
                    advanceMenuSelection(1);
                    currentTarget = null;
                    break actionBlock;
                  }
                } else if (keyStates[11] < 0 && !gameOver2) {
                  advanceMenuSelection(5);
                  currentTarget = null;
                  break actionBlock;
                }
                // Only reached when no break fired; the hero turns toward the aim point without
                // moving from direction input.
                hero.setPose(0);
                hero.updateAim();
                hero.setDirectionInput(-1);
                hero.step();
                centerCameraOn(aimTarget);
              } else {
                // Runs only while no slot is active; findTargetWaypoint both sets the slot and
                // gates the level start.
                if (activeMission == -1 && (activeMission = findTargetWaypoint()) != -1) {
                  playerName = "";
                  startLevel();
                  updateHud(3, false);
                  updateHud(2, false);
                  if (activeMission != 0 || cameraRotation != 0) {
                    playSound(3);
                  }
                  runMissionScript();
                }
                // A unit within 3456 is ridden: the hero snaps to it every tick.
                if ((riddenUnit = findNearestUnit(3, 3456)) != null) {
                  hero.snapTo(riddenUnit.getX(), riddenUnit.getY());
                }
                // Short-circuit order means advanceMenuSelection(1) is called only when all other
                // terms allow it, and a true result skips the rest of this tick's control.
                if (keyStates[12] >= 0 || !canJump || debugMode || gameOver2 || !advanceMenuSelection(1)) {
                  if ((hero.flags & 8) != 0) {
                    hero.flags &= ~0x18;
                    hero.flags |= 8;
                    if (state == 0) {
                      // State 0 searches within 600 and other states within 8066.
                      currentTarget = chooseTarget(hero, 0, 600);
                    } else {
                      currentTarget = chooseTarget(hero, 0, 8066);
                    }
                    if (keyStates[6] != 0 && canJump && (cooldown2 <= 0 || cooldown2 > 0 && activeMission < 0)) {
                      if (state == 0) {
                        // A type-9 target that is out of reach starts an approach: bossActive goes
                        // false, and the approachTarget branch then walks to it until the two
                        // overlap.
                        if (currentTarget != null && currentTarget.attrs[0] == 9 && !isOverlapping(hero, currentTarget, 15, 3)) {
                          approachTarget = currentTarget;
                          currentTarget = null;
                          bossActive = false;
                          approachTime = 0;
                          hero.flags |= 0x2000000;
                        } else if (isOverlapping(hero, currentTarget, 15, 3)) {
                          hero.link(4, currentTarget);
                        }
                      } else if (currentTarget != null && !currentTarget.isDone()) {
                        hero.link(4, currentTarget);
                        actionPhase = -30;
                      }
                    }
                  } else if (keyStates[6] != 0) {
                    hero.flags &= ~0x18;
                    hero.flags |= 8;
                    hero.resetAnim();
                    actionPhase = -30;
                    // Without flag 8, the key starts an action at once: a blast at the hero's
                    // position with radius 6144.
                    applyBlast(hero.x, hero.y, 0, 6144, hero);
                    if (hero.attrs[3] == 5) {
                      addMessage(getString(89), 0, true);
                      setAimTarget();
                      // Clearing the key entry means later reads this tick see zero; the break
                      // skips movement.
                      keyStates[6] = 0;
                      break actionBlock;
                    }
                  }
                  // Once actionPhase passes 30, the action ends and the target is dropped.
                  if ((currentTarget != null || (hero.flags & 8) != 0) && actionPhase > 30) {
                    updateCameraTarget();
                    hero.flags &= ~0x18;
                    currentTarget = null;
                    hero.resetAnim();
                  }
                  // Setting bossActive false here leaves this branch, so the riding branch runs
                  // from the next tick.
                  if (keyStates[1] < 0 && riddenUnit != null && !riddenUnit.isDone()) {
                    bossActive = false;
                    hero.follow(riddenUnit);
                    currentTarget = null;
                  }
                  int slot;
                  // A direction counts as new action time only when it differs from the current
                  // facing, and a target outside that sector is dropped.
                  if ((slot = pickSlot()) >= 0) {
                    if (slot != hero.attrs[1]) {
                      lastActionTime = currentTime;
                    }
                    if (currentTarget != null && !isInSector(hero, currentTarget, slot)) {
                      currentTarget = null;
                    }
                    hero.flags &= ~0x18;
                    hero.setFacing(slot);
                    hero.setAim(61439);
                    hero.flags &= ~8;
                  } else if (hero.pollInput() != 0) {
                    updateCameraTarget();
                    hero.setPose(0);
                    hero.resetAnim();
                    // Action flags are cleared only while actionPhase is negative.
                    if (actionPhase < 0) {
                      hero.flags &= ~0x18;
                    }
                  } else {
                    hero.resetAnim();
                  }
                  // The camera follows the target only while the hero is standing still.
                  if (currentTarget != null && hero.dx == 0 && hero.dy == 0) {
                    centerCameraOn(currentTarget);
                  }
                  hero.step();
                  applyEffect2(hero.attrs[10], hero.attrs[9]);
                }
              }
            } else if ((hero.flags & 0x400) != 0) {
              // Flag 0x400 gives movement with no input handling.
              hero.step();
              applyEffect2(hero.attrs[10], hero.attrs[9]);
              updateCameraTarget();
            } else if (approachTarget != null) {
              // On contact the approach becomes a normal action: the timer gets coordTable[0], the
              // target is linked and flag 0x2000000 is cleared.
              if (isOverlapping(hero, approachTarget, 15, 3)) {
                bossActive = true;
                hero.timer += coordTable[0];
                hero.link(4, approachTarget);
                actionPhase = -30;
                approachTarget = null;
                hero.flags &= 0xfdffffff;
              } else if (hero.distanceTo(approachTarget) > 900 || approachTime >= 3000 || (hero.flags & 0x2000000) != 33554432) {
                bossActive = true;
                approachTarget = null;
                hero.flags &= 0xfdffffff;
              }
              approachTime += 125;
              hero.step();
            } else {
              // Without a ridden unit, a blocked hero returns to bossActive with all flags
              // replaced by 2.
              if (riddenUnit == null) {
                int blockedFlag = 0;
                if (hero.isBlocked()) {
                  blockedFlag = 1;
                }
                if (blockedFlag != 0) {
                  bossActive = true;
                  hero.flags = 2;
                  hero.resetAnim();
                  break actionBlock;
                }
              }
              // Any negative entry in keyStates 1 to 10 leaves the ridden unit, which is
              // deactivated.
              if (riddenUnit != null && (keyStates[1] < 0 || keyStates[2] < 0 || keyStates[3] < 0 || keyStates[4] < 0 || keyStates[5] < 0
                  || keyStates[6] < 0 || keyStates[7] < 0 || keyStates[8] < 0 || keyStates[9] < 0 || keyStates[10] < 0)) {
                bossActive = true;
                riddenUnit.deactivate((byte) 0, null);
                hero.flags = 2;
                hero.resetAnim();
              } else {
                hero.step();
                applyEffect2(hero.attrs[10], hero.attrs[9]);
                if (riddenUnit != null) {
                  hero.link(1, riddenUnit);
                }
              }
            }
          }

          // Equal to max(stats[3], y); for y 100 and stats[3] 300 it gives max(0, -200) + 300 =
          // 300.
          hero.y = Math.max(0, hero.y - hero.stats[3]) + hero.stats[3];
        } else if (bossActive) {
          // The check rectangle starts at (targetAreaX, targetAreaY) and is targetAreaW by
          // targetAreaH units, shifted by 8 to match positions.
          if (currentCommand == 40 && (hero.flags & 0x800) != 0 && hero.overlapsRect(targetAreaX, targetAreaY, targetAreaX + (targetAreaW << 8), targetAreaY + (targetAreaH << 8)) && canInteract()
              && hero.stats[0] > 0) {
            // When the rectangle sits at the dialog's own coordinates, both dialog fields are
            // reset to -1 before the script runs.
            if (dialogTarget != -1 && dialogSource != -1 && targetAreaX == computeX(dialogTarget, dialogSource) && targetAreaY == computeY(dialogTarget, dialogSource)) {
              dialogSource = -1;
              dialogTarget = -1;
            }
            hero.flags |= 4;
            runMissionScript();
          }
          // This compares riddenUnit before it is cleared on the next line, so the order of these
          // two steps matters.
          if (currentCommand == 32 && (hero.flags & 0x800) != 0 && canInteract() && riddenUnit == focusUnit) {
            focusUnit = null;
            runMissionScript();
          }
          riddenUnit = null;
          // The zone index is kept in currentZone, which respawnPlayer later reads.
          if ((currentZone = findZoneAtPlayer()) != -1 && hero.stats[0] > 0 && keyStates[1] < 0) {
            blockAttacks = true;
            cursor = 1;
            resetKeys();
            actionCount2 = 0;
            Sprite2.pendingFocus = -1;
            animStep = 0;
          }
          // playerOnFoot is always false in this branch, so this sound is requested on every
          // tick the hero is alive.
          if (hero.stats[0] > 0 && !playerOnFoot) {
            playSound(4);
          }
          // With no target, the release key detaches the hero.
          if (!audioSuspended && keyStates[1] < 0 && !hero.hasTarget() && hero.stats[0] > 0) {
            hero.link(2, null);
            releasePlayer();
          }
          // Unlike the on-foot path, this needs the hero to have a target and refreshes only HUD
          // 2.
          if (activeMission == -1 && hero.hasTarget() && (activeMission = findTargetWaypoint()) != -1) {
            playerName = "";
            startLevel();
            updateHud(2, false);
            playSound(3);
            runMissionScript();
          }
          // The hero is refreshed each tick until its facing equals pendingFocus, then the request
          // is cleared; this waits until animStep reaches 5.
          if (Sprite2.pendingFocus >= 0 && animStep >= 5) {
            if (hero.attrs[1] != Sprite2.pendingFocus) {
              hero.refresh(false);
            } else {
              Sprite2.pendingFocus = -1;
              hero.attrs[17] = 0;
            }
          } else if (firstRun == 1) {
            // Steering flags are cleared first, so each one reflects only this tick's keys.
            Sprite2.moveRight = false;
            Sprite2.moveLeft = false;
            Sprite2.jumpRequest = false;
            Sprite2.attackRequest = false;
            if (keyStates[3] != 0) {
              Sprite2.moveRight = true;
              hero.move(1);
            } else if (keyStates[9] != 0) {
              Sprite2.moveLeft = true;
              hero.move(-1);
            }
            if (keyStates[7] > 0 && keyStates[5] == 0) {
              // Turning needs lastPressedKey to match, a positive speed and |dx| + |dy| of at least
              // 512 (2 units); otherwise the key accelerates.
              if (lastPressedKey == 7 && hero.speed > 0 && Math.abs(hero.dx) + Math.abs(hero.dy) >= 512) {
                Sprite2.attackRequest = true;
                hero.attrs[1] += 15;
                hero.attrs[1] &= 0xf;
                // Adding 15 and masking with 0xf steps the facing back by one of 16 directions;
                // facing 0 becomes 15, giving turnRate (256 - 240) << 8 = 4096.
                hero.turnRate = 256 - (hero.attrs[1] << 4) << 8;
                hero.moveMode = 1;
              } else {
                hero.accelerate(1);
              }
            } else if (keyStates[5] > 0 && keyStates[7] == 0) {
              // Facing 15 plus 1, masked, wraps to 0, giving turnRate 256 << 8 = 65536.
              if (lastPressedKey == 5 && hero.speed > 0 && Math.abs(hero.dx) + Math.abs(hero.dy) >= 512) {
                Sprite2.attackRequest = true;
                hero.attrs[1]++;
                hero.attrs[1] &= 0xf;
                hero.turnRate = 256 - (hero.attrs[1] << 4) << 8;
                hero.moveMode = 1;
              } else {
                hero.accelerate(-1);
              }
            } else if (keyStates[5] < 0 || keyStates[7] < 0) {
              // A negative value on either key calls accelerate(0).
              hero.accelerate(0);
            }
          }
          // In this mode the target and attrs[5] are cleared on every tick.
          currentTarget = null;
          hero.attrs[5] = 0;
          // A pending turn request is used once and then detaches the hero.
          if (Sprite2.turnRequest) {
            Sprite2.turnRequest = false;
            hero.link(2, null);
            releasePlayer();
          }
        }
      }

    }

    // A flagged target other than type 6 counts as event 10, which can only raise the rank from 0
    // to 1.
    if (currentTarget != null && (currentTarget.flags & 0x20) == 32 && currentTarget.attrs[0] != 6) {
      advanceRank(10);
    }
    // The camera goes back to normal tracking unless the hero stands still with a target.
    if (currentTarget == null || hero.dx != 0 || hero.dy != 0) {
      updateCameraTarget();
    }
    focus = null;
    // A dead hero on foot is linked with code 8 and nothing else runs.
    if (!cinematic && hero.stats[0] <= 0 && playerOnFoot) {
      hero.link(8, null);
      return;
    }
    // Off foot and with no active slot, death restarts the actionCount2 count.
    if (!cinematic && hero.stats[0] <= 0 && !playerOnFoot && activeMission == -1) {
      actionCount2 = 0;
    }
  }

  // Positions are 8.8 fixed point; the vertical (3) and horizontal (15) ranges are fixed.
  public static boolean isOverlapping(Sprite2 actor, Sprite2 other, int low, int high) {
    // Either argument null gives false.
    if (actor != null && other != null) {
      // Each sprite covers y ± 3 units, so y positions up to 6 units apart overlap: 10 and 16
      // pass, 10 and 17 fail.
      int top = (actor.y >> 8) - 3;
      int bottom = (actor.y >> 8) + 3;
      int otherTop = (other.y >> 8) - 3;
      int otherBottom = (other.y >> 8) + 3;
      if (bottom < otherTop) {
        return false;
      }
      if (top > otherBottom) {
        return false;
      }
      // The shift rounds down, so a gap of -15.5 units (-3968) becomes -16 and fails, while +15.5
      // becomes 15 and passes.
      if (actor.x - other.x >> 8 >= -15 && actor.x - other.x >> 8 <= 15) {
        return true;
      }
      return false;
    }
    return false;
  }
 /**
  * Puts aimTarget 42 table steps ahead of the hero along its facing, makes it the current target
  * and has the hero follow it.
  */
 public static void setAimTarget() {
    aimTarget.x = hero.x;
    aimTarget.y = hero.y;
    // directionTable holds x,y pairs, so facing f reads entries 2f and 2f + 1.
    aimTarget.x += Sprite2.directionTable[hero.attrs[1] << 1] * 42;
    aimTarget.y += Sprite2.directionTable[(hero.attrs[1] << 1) + 1] * 42;
    currentTarget = aimTarget;
    hero.follow(aimTarget);
  }
    /**
     * Adds rank points for an event: 12 raises the rank by one, any other event of 9 or more only
     * raises it from 0 to 1, and events below 9 add points from levelData.
     */
    static void advanceRank(int event) {
    if (achievementFlags[3]) {
      return;
    }
    // No rank change while achievementFlags[3] or fontLoaded is set, or for a hero with flag
    // 0x8000 when not on foot.
    if (!playerOnFoot && (hero.flags & 0x8000) != 0 || fontLoaded) {
      return;
    }
    // Only event 3 counts while no alarm is active.
    if (event != 3 && !alarmTriggered) {
      return;
    }
    // A positive accumulator is reset, so decay starts again from zero after any gain.
    if (rankDecay > 0) {
      rankDecay = 0;
    }
    // Rank 5 is the top and takes no more points.
    if (currentRank == 5) {
      return;
    }
    int prevLevel = currentRank;
    if (event >= 9) {
      // Event 12 caps at 4, so at rank 4 it only resets menuState and the accumulator.
      if (event == 12) {
        currentRank++;
        rankDecay = -100;
        currentRank = Math.min(currentRank, 4);
        dirtyFlags |= 0x10;
        menuState = colorTable[currentRank];
        bgZ = mapData[currentRank];
        playSound(11);
      } else if (currentRank == 0) {
        // Entering rank 1 this way sets menuState to 90.
        currentRank = 1;
        rankDecay = -100;
        dirtyFlags |= 0x10;
        menuState = 90;
        addMessage(new StringBuffer().append(getString(56)).append(currentRank).toString(), 0, true);
        bgZ = mapData[currentRank];
      }
    } else if ((menuState += levelData[event * 5 + currentRank]) >= colorTable[currentRank]) {
      // levelData has five values per event, one for each rank 0 to 4; leaving rank 0 puts
      // menuState 15 above its threshold.
      if (currentRank == 0) {
        menuState = colorTable[currentRank] + 15;
      }
      currentRank++;
      rankDecay = -100;
      dirtyFlags |= 0x10;
      addMessage(new StringBuffer().append(getString(56)).append(currentRank).toString(), 0, true);
      bgZ = mapData[currentRank];
      playSound(11);
    }
    // Runs after any rise in rank, including the path from rank 0 that plays no sound of its own.
    if (prevLevel < currentRank) {
      playSound(11);
    }
  }
  /**
   * Applies an effect with its sound.
   */
  static void triggerEvent(int code, int value) {
    applyEffect(code, value, true);
  }
   /**
    * Applies a pickup or event effect; the message is string code + 45, shown at the end unless
    * code 6 returns first, and codes without a case only show it.
    */
   private static void applyEffect(int code, int value, boolean notify) {
    String message = getString(code + 45);
    if (notify) {
      playSound(7);
    }
    switch (code) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4: {
        // Codes 0 to 4 use timer entries 1 to 5.
        int index = 1 + code;
        int timerA;
        int timerB;
        // Timer entries pack a count in the upper 16 bits and a base value in the lower bits.
        if ((timerA = actionTimers[index]) == 0) {
          // A new entry stores value - 1 as its count; if it matches the hero's current state,
          // gameOver2 is set so updatePlayer clears it after that state's frame duration.
          timerB = value - 1 << 16 | colorData[index];
          if (index == hero.attrs[3]) {
            gameOver2 = true;
          }
        } else {
          // Adds to an existing count capped at 4095 and keeps the low half; (2 << 16) | 30 with
          // value 3 becomes (5 << 16) | 30.
          timerB = (timerA & 0xffff) + (Math.min((timerA >> 16) + value, 4095) << 16);
        }
        actionTimers[index] = timerB;
        // The hero's state only moves up to the new index.
        if (playerOnFoot && hero.attrs[3] < index && index <= 5) {
          hero.attrs[3] = (byte) index;
        }
        dirtyFlags |= 4;
        break;
      }
      case 6:
        // Money effects show their own message and return, so the generic message is skipped.
        addMoney(value);
        addMessage(new StringBuffer().append(keyForIndex(value)).append(" ").append(getString(51)).toString(), 0, false);
        return;
      case 7: {
        // Adds a random amount to the odd entry of a random pair in shapeIndex.
        int pair = randomRange(0, 7);
        int amount = randomRange(1, 16);
        shapeIndex[(pair << 1) + 1] += amount;
        break;
      }
      case 8:
        // Lowers the rank by one and puts menuState at the new rank's threshold; at 0 both are
        // zero.
        currentRank--;
        dirtyFlags |= 0x10;
        if (currentRank <= 0) {
          menuState = 0;
          currentRank = 0;
        } else {
          menuState = colorTable[currentRank];
          addMessage(new StringBuffer().append(getString(56)).append(currentRank).toString(), 0, true);
        }
        bgZ = mapData[currentRank];
        break;
      case 9:
        // Heals 30 up to stats[1]; cooldownValue copies the result.
        hero.stats[0] += 30;
        if (hero.stats[0] > hero.stats[1]) {
          hero.stats[0] = hero.stats[1];
        }
        cooldownValue = hero.stats[0];
        dirtyFlags |= 2;
        break;
    }

    addMessage(message, 0, false);
  }
      /**
       * Returns the index of the first zone for animIndex that overlaps the hero, or -1 when there
       * is no record, audio is suspended or there are no zones.
       */
      public static int findZoneAtPlayer() {
    if (!hasRecord) {
      return -1;
    }
    if (audioSuspended) {
      return -1;
    }
    if (collisionGrid == null) {
      return -1;
    }
    int[] zones;
    if ((zones = collisionGrid[animIndex]) == null) {
      return -1;
    }
    // Zones take five ints each; the fifth packs the width (low 16 bits) and height (high 16 bits).
    for (int i = 0; i < zones.length; i += 5) {
      // + binds before <<, so a zone at x 10 with width 20 spans (10 << 8) to (30 << 8), which is
      // 2560 to 7680.
      if (hero.overlapsRect(zones[i] << 8, zones[i + 1] << 8, zones[i] + (zones[i + 4] & 0xffff) << 8,
          zones[i + 1] + (zones[i + 4] >>> 16) << 8)) {
        // Zones are five ints each, so entry i is zone i / 5.
        return i / 5;
      }
    }

    return -1;
  }
    /**
     * Puts the hero back in play: inside a zone it only resets pose and attrs[17]; otherwise it
     * restarts the stage, moves the hero 24 units right and clears the slot and timers.
     */
    private static void respawnPlayer() {
    if (currentZone != -1) {
      hero.setPose(0);
      hero.attrs[17] = 0;
    } else {
      beginStage();
      activeMission = -1;
      battleState = 0;
      delayTimer = 0;
      hero.x += 6144;
    }
    // The camera is placed 64 units left of the hero and 80 units above it.
    setCameraPosition(hero.x - 16384, hero.y - 20480);
    // Sets all eight low dirty bits so everything is redrawn.
    dirtyFlags |= 0xff;
    removeOverlaps(hero);
  }

}
