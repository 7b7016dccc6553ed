/*
 * Creature models every actor on the map: the player, monsters, villagers and short-lived effect
 * objects. Each tick, update() sends the creature by kind to updateMonster, updatePlayer or
 * useAbility. It then slides the pixel position 4 px while a walk animation runs and steps the
 * frame sequence. tryStep moves the logical tile at once, and moveBy moves pixelX/pixelY and
 * derives targetTileX/Y from them. When animLeft reaches zero, placeAt snaps the tile and pixel
 * coordinates back together. Most behaviour reads and writes shared state on the GameCanvas: the
 * stats array, overlay and visibility grids, the actor list and messages. draw and drawSprite
 * render from the frame tables built by loadSprites.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import game.ui.TileSheet;

public final class Creature {
	/**
	 * Action codes index the first dimension of frameTable. Several names share a value
	 * (ANIM_STRIKE and ANIM_ATTACK are both 2, ANIM_HIT and ANIM_TRAPPED are both 5), so a switch
	 * on action cannot tell such aliases apart.
	 */
	public static final byte ANIM_IDLE = 0;

	public static final byte ANIM_WALK = 1;

	public static final byte ANIM_STRIKE = 2;

	public static final byte ANIM_FLEE = 3;

	public static final byte ANIM_STUN = 4;

	public static final byte ANIM_HIT = 5;

	public static final byte ANIM_BLOCK = 6;

	public static final byte ANIM_SPECIAL = 7;

	public static final byte ANIM_SKILL = 7;

	public static final byte ANIM_CAST = 8;

	public static final byte ANIM_SHOOT = 9;

	public static final byte ANIM_THROW = 10;

	public static final byte ANIM_TAUNT = 11;

	public static final byte ANIM_TRAPPED = 5;

	public static final byte ANIM_ATTACK = 2;

	public static final byte ANIM_FREEZE = 4;

	public static final byte ANIM_DEATH = 6;

	public static final byte ANIM_SPAWN = 3;

	/**
	 * Fixed frame-index sequences for objects that have no frameTable; setAnimation accepts them
	 * directly.
	 */
	public static final byte[] SEQUENCE_STAND = { 3, 2, 1, 0 };

	public static final byte[] SEQUENCE_SLASH = { 4, 5, 4, 6 };

	public static final byte ANIM_STEAL = 8;

	/**
	 * Effect and ability objects, which load no sprite file and run useAbility.
	 */
	public static final byte KIND_EFFECT = 12;

	public static final byte[] SEQUENCE_SPELL = { 8, 7, 9, 7 };

	/**
	 * Kinds 0 and 12 are handled apart from everyone else. update() routes kinds 1 to 3 to
	 * updatePlayer, and any other kind to updateMonster. Monster kinds read MONSTER_STATS row
	 * kind-4.
	 */
	public static final byte KIND_VILLAGER = 0;

	public static final byte KIND_PLAYER = 1;

	public static final byte DIR_UP = 0;

	public static final byte DIR_DOWN = 1;

	public static final byte DIR_RIGHT = 2;

	public static final byte DIR_LEFT = 3;

	/**
	 * The frame sequence now playing. frameTable rows are compared by identity in update(), so
	 * this must be the very array taken from frameTable for walk sliding to happen.
	 */
	byte[] animSequence;

	private byte animIndex;

	/**
	 * Set to the sequence length by setAnimation and decremented by advanceAnimation. The AI and
	 * input code only run again once it reaches zero, so each action lasts one full sequence.
	 */
	private int animLeft;

	byte kind = -1;

	/**
	 * Indexed [action][facing]. It has 10 action rows, but only the rows filled in the constructor
	 * exist for a given kind.
	 */
	public byte frameTable[][][];

	/**
	 * Index into spriteParts for drawSprite, or a tile index on the TileSheet for effect objects.
	 */
	private byte spriteFrame = 0;

	public byte action;

	public byte facing = 1;

	/**
	 * Logical tile. tryStep changes it at once, while targetTileX/Y track the tile under the pixel
	 * position as moveBy slides.
	 */
	int tileX;

	int tileY;

	int targetTileX;

	int targetTileY;

	/**
	 * Flat array with four shorts per source rectangle: x, y, width and height within the sprite
	 * image.
	 */
	short[] spriteRects;

	/**
	 * One entry per frame, in groups of four bytes: rectangle index (read unsigned), a byte not
	 * read here, x offset and y offset.
	 */
	byte[][] spriteParts;

	/**
	 * Frame-index sequences, in file order, that the constructor assigns to frameTable rows.
	 */
	byte[][] spriteData;

	public int hp = 0;

	public int attackPower = 0;

	public int expReward = 0;

	private boolean goalMessageShown = false;

	private boolean trapTriggered = false;

	private boolean spikeTriggered = false;

	private boolean itemPickedUp = false;

	/**
	 * Counts ticks since HP reached zero for monsters. For the player, it is bumped by 4 so the
	 * death penalty applies once.
	 */
	private byte deathTicks;

	/**
	 * The HP actually removed by the last hit, shown as a floating number while damagePopupTimer
	 * counts down from 10.
	 */
	private int lastDamage = 0;

	private int damagePopupTimer = 0;

	private int spawnDelay;

	long timeStamp;

	long lastTime;

	public boolean isBoss;

	public byte onEnterAction = -1;

	public byte idleFrame = -1;

	private boolean charged;

	public byte entryPoint = 0;

	/**
	 * Gold that a kind-8 monster has taken from the player; it is paid back when that monster
	 * dies.
	 */
	int stolenGold;

	/**
	 * Monsters only chase and attack while this is above zero. It drops by one after each finished
	 * animation. The player's is cleared every tick, and effects set it to 1.
	 */
	public int aggroTimer = 0;

	/**
	 * Row in SHOP_TABLE for an effect object. -1 means a purely visual effect that removes itself
	 * when its animation ends.
	 */
	public int ability = -1;

	public byte confusionTurns = 0;

	public byte paralysisTurns = 0;

	public byte holdTurns = 0;

	public boolean trapProof = false;

	public byte doubleDefenseTurns = 0;

	public byte doubleAttackTurns = 0;

	public byte boostTurns = 0;

	public byte iconFrame = 0;

	boolean active;

	private TileSheet sprite;

	private GameCanvas world;

	/**
	 * Anchor subtracted from the pixel position when drawing and culling, so the sprite's base
	 * sits on the tile centre.
	 */
	int offsetX;

	int offsetY;

	int pixelX;

	int pixelY;

	/**
	 * Builds the creature and, for kinds other than villagers and effects, derives stats and loads
	 * the frame tables. active stays false until the end, so draw skips a half-built object.
	 */
	public Creature(GameCanvas gameWorld, TileSheet tileSheet, int drawOffsetX,
			int drawOffsetY, byte creatureKind) {
		active = false;
		this.world = gameWorld;
		this.sprite = tileSheet;
		this.offsetX = drawOffsetX;
		this.offsetY = drawOffsetY;
		kind = creatureKind;
		if (kind != KIND_VILLAGER && kind != KIND_EFFECT) {
			// Monster stats grow every two levels: value = base + (level / 2) * growth. With base
			// 20, growth 5 and level 7, level/2 is 3, so hp = 20 + 15 = 35.
			if (kind > 3) {
				hp = (GameData.MONSTER_STATS[kind - 4][0])
						+ (this.world.level / 2 * GameData.MONSTER_STATS[kind - 4][1]); 
				attackPower = GameData.MONSTER_STATS[kind - 4][2] + (this.world.level / 2 * GameData.MONSTER_STATS[kind - 4][3]);
				expReward = GameData.MONSTER_STATS[kind - 4][4]
						+ (this.world.level / 2 * GameData.MONSTER_STATS[kind - 4][5]);
			} else {
				// Player-kind creatures take HP and attack from the world's derived stats: 8 HP
				// per point of stat 0 and 4 attack per point of stat 2.
				expReward = 100 + GameData.nextPositiveInt() % 500;
				hp = this.world.getStat(0) * 8;
				attackPower = this.world.getStat(2) * 4;
			}
			// Each kind reads its own sprite entry named by the kind number, for example "5.dat".
			loadSprites((new StringBuffer()).append(kind).append(".dat").toString());
			frameTable = new byte[10][4][];
			// The file stores sequences as down, up, left, right for each action, which is why the
			// indexes here jump between directions.
			frameTable[ANIM_WALK][DIR_UP] = spriteData[2];
			frameTable[ANIM_WALK][DIR_DOWN] = spriteData[0];
			frameTable[ANIM_WALK][DIR_LEFT] = spriteData[4];
			frameTable[ANIM_WALK][DIR_RIGHT] = spriteData[6];
			// Idle rows get their own copies of the walk sequences. The walk-slide test in
			// update() compares arrays by identity, so a shared array would make idle creatures
			// slide.
			frameTable[ANIM_IDLE][DIR_UP] = new byte[((frameTable[ANIM_WALK][DIR_UP]).length)];
			System.arraycopy(frameTable[ANIM_WALK][DIR_UP], 0,
					frameTable[ANIM_IDLE][DIR_UP], 0,
					((frameTable[ANIM_WALK][DIR_UP]).length));
			frameTable[ANIM_IDLE][DIR_DOWN] = new byte[((frameTable[ANIM_WALK][DIR_DOWN]).length)];
			System.arraycopy(frameTable[ANIM_WALK][DIR_DOWN], 0,
					frameTable[ANIM_IDLE][DIR_DOWN], 0,
					((frameTable[ANIM_WALK][DIR_DOWN]).length));
			frameTable[ANIM_IDLE][DIR_LEFT] = new byte[((frameTable[ANIM_WALK][DIR_LEFT]).length)];
			System.arraycopy(frameTable[ANIM_WALK][DIR_LEFT], 0,
					frameTable[ANIM_IDLE][DIR_LEFT], 0,
					((frameTable[ANIM_WALK][DIR_LEFT]).length));
			frameTable[ANIM_IDLE][DIR_RIGHT] = new byte[((frameTable[ANIM_WALK][DIR_RIGHT]).length)];
			System.arraycopy(frameTable[ANIM_WALK][DIR_RIGHT], 0,
					frameTable[ANIM_IDLE][DIR_RIGHT], 0,
					((frameTable[ANIM_WALK][DIR_RIGHT]).length));
			frameTable[ANIM_STRIKE][DIR_UP] = spriteData[3];
			frameTable[ANIM_STRIKE][DIR_DOWN] = spriteData[1];
			frameTable[ANIM_STRIKE][DIR_LEFT] = spriteData[5];
			frameTable[ANIM_STRIKE][DIR_RIGHT] = spriteData[7];
			frameTable[ANIM_FLEE][DIR_UP] = spriteData[9];
			frameTable[ANIM_FLEE][DIR_DOWN] = spriteData[8];
			frameTable[ANIM_FLEE][DIR_LEFT] = spriteData[10];
			frameTable[ANIM_FLEE][DIR_RIGHT] = spriteData[11];
			frameTable[ANIM_STUN][DIR_UP] = spriteData[13];
			frameTable[ANIM_STUN][DIR_DOWN] = spriteData[12];
			frameTable[ANIM_STUN][DIR_LEFT] = spriteData[14];
			frameTable[ANIM_STUN][DIR_RIGHT] = spriteData[15];
			frameTable[ANIM_HIT][DIR_UP] = spriteData[16];
			frameTable[ANIM_HIT][DIR_DOWN] = spriteData[16];
			frameTable[ANIM_HIT][DIR_LEFT] = spriteData[16];
			frameTable[ANIM_HIT][DIR_RIGHT] = spriteData[16];
			// castSkill indexes frameTable with a spell's action, so those rows must exist for the
			// spells used.
			if (kind == 3 || kind == 2) {
				System.out.println(kind);
				frameTable[ANIM_BLOCK][DIR_UP] = spriteData[18];
				frameTable[ANIM_BLOCK][DIR_DOWN] = spriteData[17];
				frameTable[ANIM_BLOCK][DIR_LEFT] = spriteData[19];
				frameTable[ANIM_BLOCK][DIR_RIGHT] = spriteData[20];
				frameTable[ANIM_SPECIAL][DIR_UP] = spriteData[22];
				frameTable[ANIM_SPECIAL][DIR_DOWN] = spriteData[21];
				frameTable[ANIM_SPECIAL][DIR_LEFT] = spriteData[23];
				frameTable[ANIM_SPECIAL][DIR_RIGHT] = spriteData[24];
				if (kind == 2) {
					frameTable[ANIM_CAST][DIR_UP] = spriteData[26];
					frameTable[ANIM_CAST][DIR_DOWN] = spriteData[25];
					frameTable[ANIM_CAST][DIR_LEFT] = spriteData[27];
					frameTable[ANIM_CAST][DIR_RIGHT] = spriteData[28];
				}
			}
		} else {
			// Villagers and effects have no frameTable, so they start on a fixed sequence that
			// advanceAnimation can cycle.
			animSequence = SEQUENCE_STAND;
		}
		active = true;
	}

	/**
	 * Death runs across ticks as deathTicks climbs. Counts 1 and 2 play the hit animation, count
	 * 3 does nothing, and count 4 pays out and removes the creature.
	 */
	private void updateMonster() {
		// Dying monsters skip all AI. deathTicks climbs by one per update until the creature is
		// removed.
		if (hp <= 0) {
			deathTicks++;
			if (deathTicks < 3) {
				action = ANIM_HIT;
				setAnimation(frameTable[action][facing]);
				return;
			}
			if (deathTicks > 3) {
				world.removeActor(this);
				world.stats[7] += expReward;
				// Parsed as (random % expReward) / 2. With expReward 30 and a roll of 47, 47 % 30
				// = 17, so 8 gold is paid.
				int monsterGold = GameData.nextPositiveInt() % expReward / 2;
				world.stats[11] += monsterGold;
				String monsterName = GameData.MONSTER_NAMES[kind - 4];
				if (isBoss) {
					monsterName = "心魔";
				}
				world.addMessage((new StringBuffer()).append("打死")
						.append(monsterName).append(",").append("经验").append(expReward).toString());
				if (kind == 8) {
					world.stats[11] += stolenGold;
					if (stolenGold != 0) {
						world.addMessage((new StringBuffer())
								.append("得到:金币").append(stolenGold).toString());
					}
				}
				// There is a one-in-four chance of a drop, written to the overlay grid on the tile
				// where the monster died. The item depends on the kind, and any kind not listed
				// drops nothing.
				if (GameData.nextPositiveInt() % 4 == 0) {
					switch (kind) {
					case 6:
						world.overlay[tileX][tileY] = 3;
						return;

					case 7:
						world.overlay[tileX][tileY] = 4;
						return;

					case 9:
						world.overlay[tileX][tileY] = (byte) (39 + (GameData.nextPositiveInt() % 7));
						return;

					case 5:
						world.overlay[tileX][tileY] = 0;
						return;

					case 4:
						world.overlay[tileX][tileY] = 2;
						return;

					case 10:
						byte itemId;
						// Picks one of 57 item ids, but only drops it when the item's level
						// requirement in column 3 is no higher than the current level.
						itemId = (byte) (GameData.nextPositiveInt() % 57);
						if (GameData.SHOP_TABLE[itemId][3] <= world.level) {
							world.overlay[tileX][tileY] = itemId;
						}
						return;

					case 11:
						world.overlay[tileX][tileY] = (byte) (46 + (GameData.nextPositiveInt() % 10));
						return;
					}
				}
			}
			return;
		}
		// AI decisions are made only between animations; while a sequence plays, the monster just
		// animates and slides.
		if (animLeft <= 0) {
			if (tileX != targetTileX || tileY != targetTileY) {
				placeAt(targetTileX, targetTileY);
			}
			boolean acted = false;
			// Offsets are this creature minus the player, so dx < 0 means the player is to the
			// right and the monster steps right (direction 2) to close in.
			int dx = tileX - world.player.tileX;
			int dy = tileY - world.player.tileY;
			int absDx = Math.abs(dx);
			int absDy = Math.abs(dy);
			// Only creatures near the player act
			if (absDx < 10 && absDy < 10) {
				if (aggroTimer > 0) {
					// Status effects replace normal AI. Paralysis and hold are checked after
					// confusion, so they overwrite the action that a confused step chose.
					if (confusionTurns > 0 || holdTurns > 0 || paralysisTurns > 0) {
						if (confusionTurns > 0) {
							facing = (byte) (GameData.nextPositiveInt() % 4);
							action = 0;
							tryStep(facing);
							confusionTurns--;
						}
						if (paralysisTurns > 0) {
							action = 4;
							paralysisTurns--;
						}
						if (holdTurns > 0) {
							action = 0;
							holdTurns--;
						}
					} else {
						action = 0;
						// There is a 1 in 7 chance of doing nothing. Otherwise a coin flip decides
						// whether to close the horizontal or the vertical gap first.
						if (GameData.nextPositiveInt() % 7 == 0) {
							acted = false;
						} else if (GameData.nextPositiveInt() % 2 == 0) {
							if (dx < 0 && tryStep(2)) {
								acted = true;
							} else if (dx > 0 && tryStep(3)) {
								acted = true;
							} else if (dy < 0 && tryStep(1)) {
								acted = true;
							} else if (dy > 0 && tryStep(0)) {
								acted = true;
							}
							// An attack happens only when no step was possible and the player is
							// exactly one tile away orthogonally.
							if (!acted && absDx + absDy == 1) {
								action = 2;
								acted = true;
							}
						} else {
							if (dy < 0 && tryStep(1)) {
								acted = true;
							} else if (dy > 0 && tryStep(0)) {
								acted = true;
							} else if (dx < 0 && tryStep(2)) {
								acted = true;
							} else if (dx > 0 && tryStep(3)) {
								acted = true;
							}
							if (!acted && absDx + absDy == 1) {
								action = 2;
								acted = true;
							}
						}
					}
					// frameTable[action][facing] must exist for whatever action was chosen;
					// actions 0, 1, 2 and 4 are filled for every non-villager kind.
					setAnimation(frameTable[action][facing]);
					if (action == ANIM_ATTACK) {
						// A one-in-four chance of a kind-specific special effect on each attack,
						// applied before the damage.
						if (GameData.nextPositiveInt() % 4 == 0) {
							switch (kind) {
							case 8:
								if (world.stats[11] > 100) {
									world.stats[11] -= 100;
									stolenGold += 100;
									world.addMessage("盗贼逃走前偷走金币100金币");
									world.showMessage(0);
									world.placeRandomly(this);
								}
								break;

							case 7:
								// A charged kind-7 monster deals its next hit as 0, which the
								// minimum below raises to 1, and then clears the charge. Uncharged
								// hits deal 1.5 times attack, so 10 becomes 15, and ignore
								// defence.
								if (!charged) {
									charged = true;
								}
								break;

							case 5:
								if (world.player.holdTurns <= 0) {
									world.player.holdTurns = 2;
									world.addMessage("阿卡拉被定住");
									world.showMessage(2);
								}
								break;

							case 10:
								if (world.player.confusionTurns <= 0) {
									world.player.confusionTurns = 5;
									world.addMessage("阿卡拉被混乱");
									world.showMessage(3);
								}
								break;
							}
						}
						int strikePower;
						if (kind == 7) {
							if (charged) {
								strikePower = 0;
								charged = false;
							} else {
								strikePower = attackPower * 3 / 2;
							}
						} else {
							// Damage is attack minus the player's maxStat(13), which counts double
							// while double defense turns remain. For example, 20 - 6*2 = 8.
							strikePower = attackPower
									- world.getStat(13)
									* (world.player.doubleDefenseTurns > 0 ? 2 : 1);
						}
						// The weapon in the bag slot held in stats[5] can halve incoming damage.
						// For example, 9 becomes 4 after the shift.
						short playerWeaponType = world.bag[world.stats[5]][0];
						if (playerWeaponType == 21) {
							strikePower >>= 1;
						}
						world.player
								.takeDamage(strikePower <= 0 ? 1 : strikePower);
					}
				} else {
					if (paralysisTurns > 0) {
						return;
					}
					// When not aggressive, the monster turns to face the player only when the two
					// share a row or column. dy > 0 means the player is above, so it faces up.
					if (dx == 0) {
						if (dy > 0) {
							facing = 0;
						} else {
							facing = 1;
						}
					} else if (dy == 0) {
						if (dx > 0) {
							facing = 3;
						} else {
							facing = 2;
						}
					}
					setAnimation(frameTable[0][facing]);
				}
			}
			if (aggroTimer > 0) {
				aggroTimer--;
			}
		}
	}

	private void updatePlayer() {
		// World-wide buff flags mirror the player's buff counters and are cleared here as soon as
		// a counter runs out.
		if (boostTurns <= 0) {
			world.bladeBoost = false;
		}
		if (doubleAttackTurns <= 0) {
			world.bladeDoubled = false;
		}
		if (doubleDefenseTurns < 1) {
			world.shieldDoubled = false;
		}
		aggroTimer = 0;
		// Clears pending key state during an attack animation, so a held key is not read again
		// until the next input check.
		if (action == ANIM_ATTACK) {
			world.keysPressed = 0;
			world.keysTapped = 0;
		}
		// stats[0] is player HP. Adding 4 to deathTicks makes this block run once per death. The
		// loss is stats[8]*100, capped at the gold held: with stats[8] 3 and gold 250, gold goes
		// to -50, goldLost becomes 250 and gold is set to 0.
		if (world.stats[0] <= 0) {
			if (deathTicks < 4) {
				world.messageState = 1;
				world.messageId = 25;
				world.pendingAction = 0;
				deathTicks += 4;
				world.playSound(GameData.TUNE_DEATH, false);
				world.stats[11] -= world.stats[8] * 100;
				int goldLost = world.stats[8] * 100;
				if (world.stats[11] < 0) {
					goldLost = (world.stats[8] * 100)
							+ world.stats[11];
					world.stats[11] = 0;
				}
				if (goldLost != 0) {
					world.addMessage((new StringBuffer()).append("丢失")
							.append(goldLost).append("金币").toString());
				}
			} else if (world.messageState == 0) {
				world.changeLevel(world.depth, 0);
			}
			action = ANIM_HIT;
			setAnimation(frameTable[action][facing]);
			return;
		}
		if (animLeft <= 0) {
			if (tileX != targetTileX || tileY != targetTileY) {
				placeAt(targetTileX, targetTileY);
			}
			if (action == ANIM_ATTACK) {
				setAnimation(frameTable[0][facing]);
			}
			// Input and upkeep run only when totalEnergy() is zero or below.
			if (world.totalEnergy() <= 0) {
				// Levels up by one when the experience in stats[7] reaches the threshold from
				// getStat(7), and never past the length of EXP_TABLE.
				if (world.stats[7] >= world
						.getStat(7)) {
					if (world.stats[8] < GameData.EXP_TABLE.length) {
						world.stats[8]++;
					}
				}
				int timeMultiplier = 1;
				short weapon = world.bag[world.stats[5]][0];
				short shield = -1;
				if (world.stats[6] != -1) {
					shield = world.bag[world.stats[6]][0];
				}
				// Certain weapons or shields double the moves needed before upkeep, from 8 to 16.
				// Each upkeep takes 1 from stats[1] while it lasts, and after that from HP.
				if (weapon == 20 || weapon == 24 || weapon == 28
						|| shield == 30 || shield == 36) {
					timeMultiplier = 2;
				}
				if (world.moveCounter >= 8 * timeMultiplier) {
					if (world.stats[1] > 0) {
						world.stats[1]--;
					} else {
						world.stats[0]--;
					}
					world.moveCounter = 0;
				}
				int hpMultiplier = 1;
				if (weapon == 27 || shield == 38) {
					hpMultiplier = 2;
				}
				// Regeneration needs stats[1] above zero. Some gear halves the turn threshold from
				// 4 / 1 = 4 to 4 / 2 = 2, and HP never rises above getStat(0).
				if (world.turnCounter >= 4 / hpMultiplier
						&& world.stats[1] > 0) {
					if (world.getStat(0) > world.stats[0]) {
						world.stats[0]++;
					}
					world.turnCounter = 0;
				}
				if (confusionTurns > 0 || paralysisTurns > 0
						|| holdTurns > 0) {
					if (confusionTurns > 0) {
						// While confused, any direction key makes a step in a random direction and
						// fire attacks a random direction. Each such action uses one turn of
						// confusion.
						byte randomDir = (byte) (GameData.nextPositiveInt() % 4);
						if (world.isKeyHeld(GameCanvas.KEY_LEFT)
								|| world.isKeyHeld(GameCanvas.KEY_RIGHT)
								|| world.isKeyHeld(GameCanvas.KEY_UP)
								|| world.isKeyHeld(GameCanvas.KEY_DOWN)) {
							tryStep(randomDir);
							confusionTurns--;
						} else if (world.isKeyHeld(GameCanvas.KEY_FIRE)) {
							attackDirection(randomDir);
							confusionTurns--;
						} else {
							action = ANIM_IDLE;
						}
					}
					if (holdTurns > 0) {
						action = ANIM_IDLE;
						holdTurns--;
						// A held player still passes a turn, so the world keeps running while the
						// player cannot act.
						world.advanceTurn();
					}
				} else {
					action = ANIM_IDLE;
					boolean movedThisFrame = false;
					// Up, down, left and right move and fire attacks. Only the
					// first pressed key in this order counts.
					if (world.isKeyHeld(GameCanvas.KEY_UP)) {
						movedThisFrame = tryStep(DIR_UP);
					} else if (world.isKeyHeld(GameCanvas.KEY_DOWN)) {
						movedThisFrame = tryStep(DIR_DOWN);
					} else if (world.isKeyHeld(GameCanvas.KEY_LEFT)) {
						movedThisFrame = tryStep(DIR_LEFT);
					} else if (world.isKeyHeld(GameCanvas.KEY_RIGHT)) {
						movedThisFrame = tryStep(DIR_RIGHT);
					} else if (world.isKeyHeld(GameCanvas.KEY_FIRE)) {
						attackDirection(facing);
					}
					// The skill key depends on the alternateKeys setting: NUM0 in one layout, NUM3
					// in the other.
					if (world.alternateKeys) {
						if (world.isKeyHeld(GameCanvas.KEY_NUM0)) {
							castSkill();
						}
					} else if (world.isKeyHeld(GameCanvas.KEY_NUM3)) {
						castSkill();
					}
					// Marks visibility cells of 17 by 17 tiles as seen for the current tile and
					// its two diagonal neighbours, so crossing a block edge reveals the next
					// block.
					world.visibility[(tileX - 1) / 17][(tileY - 1) / 17] = 1;
					world.visibility[tileX / 17][tileY / 17] = 1;
					world.visibility[(tileX + 1) / 17][(tileY + 1) / 17] = 1;
					// In town, attacks are turned back into idle except on level 40.
					if (world.level != 40 && world.inTown
							&& action == ANIM_ATTACK) {
						action = 0;
					}
				}
				setAnimation(frameTable[action][facing]);
				// Any non-idle action advances world time, except walking onto the exit tile
				// gatePos[2..3]. Buff counters fall per action, not per frame.
				if (action != ANIM_IDLE) {
					if (!(action == 1 && tileX == world.gatePos[2] && tileY == world.gatePos[3])) {
						world.advanceTurn();
					}
					if (doubleDefenseTurns > 0) {
						doubleDefenseTurns--;
					}
					if (doubleAttackTurns > 0) {
						doubleAttackTurns--;
					}
					if (boostTurns > 0) {
						boostTurns--;
					}
					if (shield == 34) {
						world.stats[7]++;
					}
				}
			}
		}
		// Standing on row 17 of level 0 and facing down opens the area menu. Turning to face up
		// keeps the check from passing again on the next tick.
		if (world.level == 0 && tileY == 17 && facing == DIR_DOWN) {
			world.buildAreaMenu();
			if (world.areaMenu != null && !world.areaMenu.active) {
				world.showDialog(world.areaMenu);
				facing = 0;
			}
		}
		// Row 12 in town leads out. On level 40, the first visit after the boss dies only shows a
		// message and sets stats[14]; later visits leave.
		if (world.inTown && world.level != 0 && tileY == 12) {
			if (world.level == 40) {
				if (world.stats[14] == 0) {
					if (world.boss != null && world.boss.hp <= 0) {
						world.messageState = 1;
						world.messageId = 14;
						world.pendingAction = 0;
						world.stats[14] = 1;
					}
				} else {
					world.changeLevel(world.depth, 0);
				}
			} else {
				world.changeLevel(world.depth, 0);
			}
		}
		// Non-negative overlay values are items. itemPickedUp limits pickup to one try per
		// arrival, so a full bag (addToBag returning -1) leaves the item where it is.
		byte tileType = world.overlay[tileX][tileY];
		if (tileType < 0) {
			itemPickedUp = false;
		} else if (!itemPickedUp) {
			if (world.addToBag(tileType) != -1) {
				world.overlay[tileX][tileY] = -1;
				world.playSound(GameData.TUNE_PICKUP, false);
				if (world.boss != null) {
					world.boss.advanceAnimation();
				}
			}
			itemPickedUp = true;
		}
		// A trap costs a quarter of current HP, e.g. 30 becomes 23, unless trapProof. It fires once
		// until the player steps off.
		if (tileType == GameCanvas.OVERLAY_HIDDEN || tileType == GameCanvas.OVERLAY_RESERVED) {
			if (!trapTriggered) {
				if (!trapProof) {
					takeDamage(world.stats[0] / 4);
				}
				world.addMessage("踩到陷阱");
				world.setTile(tileX, tileY, GameCanvas.TILE_SPRUNG_TRAP);
				trapTriggered = true;
				Creature impactEffect = new Creature(world, world.actorSprites[KIND_EFFECT], 8, 20, KIND_EFFECT);
				impactEffect.placeAt(tileX, tileY);
				impactEffect.ability = -1;
				impactEffect.setAnimation(SEQUENCE_SLASH);
				world.addActor(impactEffect);
				world.showMessage(5);
			}
		} else {
			trapTriggered = false;
		}
		if (!world.inTown) {
			tileType = world.getTile(tileX, tileY);
			// Stepping on the entrance tile at gatePos[0..1] opens it. The exit at gatePos[2..3]
			// shows the exit menu once per arrival, tracked by goalMessageShown.
			if (tileX == world.gatePos[0] && tileY == world.gatePos[1]
					&& tileType == GameCanvas.TILE_ENTRANCE) {
				world.openEntrance();
				world.playSound(GameData.TUNE_GATE, false);
			}
			if (tileX == world.gatePos[2] && tileY == world.gatePos[3]) {
				if (!goalMessageShown) {
					world.showDialog(world.exitMenu);
					goalMessageShown = true;
				}
			} else {
				goalMessageShown = false;
			}
			// Spike tiles deal a flat 5 damage, once until the player steps onto a different tile.
			if (tileType == GameCanvas.TILE_TRAP) {
				if (!spikeTriggered) {
					takeDamage(5);
					spikeTriggered = true;
					world.addMessage("踩到钉子");
					world.showMessage(1);
				}
			} else {
				spikeTriggered = false;
			}
		}
	}

	/* Player-initiated directional attack */
	private final void attackDirection(int direction) {
		action = 2;
		facing = (byte) direction;

		// The weapon id comes from the bag slot held in stats[4], and it only changes the on-hit
		// extras below.
		short weaponType = world.bag[world.stats[4]][0];
		int offsetX = 0;
		int offsetY = 0;

		if (direction == 2)
			offsetX = 1;
		else if (direction == 3)
			offsetX = -1;
		else if (direction == 0)
			offsetY = -1;
		else if (direction == 1)
			offsetY = 1;

		Creature target = world.getActorAt(tileX + offsetX, tileY + offsetY);
		if (target != null) {
			// On level 0, hitting another actor deals no damage. If that actor has an
			// onEnterAction, it queues that message and its entryPoint as the pending action.
			if (world.level == 0) {
				if (target.onEnterAction != -1) {
					world.messageState = 1;
					world.messageId = target.onEnterAction;
					world.pendingAction = target.entryPoint;
				}
			} else {
				// Double attack doubles damage, then boost adds half: 10 becomes 20, then 30. This
				// overwrites the player's attackPower field.
				attackPower = world.getStat(2);
				if (doubleAttackTurns > 0) {
					attackPower <<= 1;
				}
				if (boostTurns > 0) {
					attackPower += attackPower / 2;
				}
				target.takeDamage(attackPower);
				world.playSound(GameData.TUNE_ATTACK, false);
				// There is a one-in-three chance that a surviving target gets a projectile
				// launched at it. The projectile uses ability 40 and 1 attack and moves in the
				// facing direction.
				if (weaponType == 11 && target.hp > 0) {
					if (GameData.nextPositiveInt() % 3 == 0) {
						Creature projectile = new Creature(world,
								world.actorSprites[KIND_EFFECT], 8, 20, KIND_EFFECT);
						projectile.placeAt(tileX, tileY);
						projectile.facing = (byte) direction;
						projectile.attackPower = 1;
						projectile.animSequence = SEQUENCE_STAND;
						projectile.ability = 40;
						world.addActor(projectile);
					}
				} else if (weaponType == 15) {
					// Heals the player by half of attack stat 2, capped at max HP.
					world.stats[0] += world.getStat(2) / 2;
					if (world.stats[0] > world.getStat(0)) {
						world.stats[0] = world.getStat(0);
					}
				}
			}
		}
	}

	public final void draw(Graphics g) {
		if (!active || sprite == null) {
			return;
		}
		// Culls the creature when its sprite box, shifted by the draw offset, lies fully outside
		// the camera view.
		if (pixelX + sprite.cellWidth - offsetX < world.cameraX
				|| pixelX - offsetX > world.cameraX + world.screenWidth
				|| pixelY + sprite.cellHeight - offsetY < world.cameraY
				|| pixelY - offsetY > world.cameraY + world.screenHeight) {
			return;
		}
		if (kind == KIND_VILLAGER) {
			sprite.drawTile(g, pixelX - world.cameraX - offsetX, pixelY
					- world.cameraY - offsetY, idleFrame, 0);
			return;
		}
		if (kind == KIND_EFFECT) {
			sprite.drawTile(g, pixelX - world.cameraX - offsetX, pixelY
					- world.cameraY - offsetY, spriteFrame, 0);
		} else {
			drawSprite(g, pixelX - world.cameraX - offsetX, pixelY
					- world.cameraY - offsetY, false, spriteFrame);
			// drawSprite leaves the clip set to the last part it drew, so the clip must be reset
			// to the whole screen before drawing overlays.
			g.setClip(0, 0, world.screenWidth, world.screenHeight);
			if (damagePopupTimer > 0) {
				// The damage number rises as damagePopupTimer counts down: it starts 20 px above
				// the sprite and ends 30 px above it.
				GameCanvas.drawOutlinedText(g, (new StringBuffer()).append(-lastDamage)
						.append("").toString(), pixelX - world.cameraX,
						(pixelY - world.cameraY - 30) + damagePopupTimer, Graphics.HCENTER | Graphics.BOTTOM, 0xff0000);
			}
			if (paralysisTurns > 0) {
				int sparkX = (pixelX - world.cameraX - offsetX) - 12;
				int sparkY = (pixelY - world.cameraY - offsetY) - 22;
				// The sleep icon jitters by 0 to 9 px each frame and alternates tiles on odd and
				// even paralysis counts. The remaining turns are drawn beside it.
				world.sleepSprite.drawTile(g,
						sparkX + GameData.nextPositiveInt() % 10, sparkY - 30
								+ GameData.nextPositiveInt() % 10,
						paralysisTurns % 2, 0);
				g.setColor(0x108010);
				g.drawString((new StringBuffer()).append("").append(
						paralysisTurns).toString(), sparkX + 8, sparkY, Graphics.HCENTER | Graphics.TOP);
			}
			if (confusionTurns > 0) {
				int bubbleX = pixelX - world.cameraX - 10;
				int bubbleY = pixelY - world.cameraY - 40;
				// iconFrame advances each draw and wraps at the sheet's cell count. Only the first
				// four cells are used because of the % 4.
				if (iconFrame >= world.dizzySprite.cellCount) {
					iconFrame = 0;
				}
				world.dizzySprite.drawTile(g, bubbleX, bubbleY, iconFrame++ % 4, 0);
				g.setColor(0x10c010);
				g.drawString((new StringBuffer()).append("").append(
						confusionTurns).toString(), bubbleX + 8, bubbleY - 8,
						Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	/**
	 * Draws one composite frame by blitting each part's source rectangle at its offset. With flip
	 * set, the part is mirrored around offsetX using x = offsetX - (xOffset + width).
	 */
	public final void drawSprite(Graphics g, int offsetX, int offsetY,
			boolean flip, int frameIndex) {
		int frameX = offsetX;
		int frameY = offsetY;
		byte[] parts = spriteParts[frameIndex];
		int part = 0;
		for (part = 0; part < parts.length; part += 4) {
			int rectIndex = (0xff & parts[part]) * 4;
			short srcX = spriteRects[rectIndex];
			short srcY = spriteRects[rectIndex + 1];
			short srcW = spriteRects[rectIndex + 2];
			short srcH = spriteRects[rectIndex + 3];
			int drawX = frameX;
			if (flip) {
				drawX -= parts[part + 2] + srcW;
			} else {
				drawX += parts[part + 2];
			}
			int drawY = frameY + parts[part + 3];
			// Parts fully off screen are skipped. Clipping then trims parts that cross the top or
			// bottom edge of the screen.
			if (drawY > world.screenHeight || drawY + srcH < 0
					|| drawX > world.screenWidth || drawX + srcW < 0) {
				continue;
			}
			if (drawY + srcH > world.screenHeight) {
				g.setClip(drawX, drawY, srcW, world.screenHeight - drawY);
			} else {
				if (drawY < 0) {
					g.setClip(drawX, 0, srcW, srcH + drawY);
				} else {
					g.setClip(drawX, drawY, srcW, srcH);
				}
			}
			// Drawing the whole sheet shifted by the rectangle's origin, with the clip set to the
			// part's box, shows only that rectangle. For example, with srcX 32 and drawX 100, the
			// sheet is drawn at x 68.
			g.drawImage(sprite.image, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Reads a big-endian sprite file: a u16 rectangle count with four shorts each, then a u16
	 * frame count with a byte part count and 4 bytes per part, then a u16 sequence count with a
	 * byte length and its bytes. Any exception ends the load silently, leaving whatever arrays
	 * were built so far.
	 */
	public final void loadSprites(String filename) {
		try {
			byte[] fileData = GameCanvas.readPackageEntry("/res.pkg", filename);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(
					fileData);
			DataInputStream dataStream = new DataInputStream(byteStream);
			byte dataLength = 0;
			int idx = 0;
			int rectCount = dataStream.readUnsignedShort();
			spriteRects = new short[rectCount * 4];
			for (idx = 0; idx < rectCount; idx++) {
				spriteRects[4 * idx] = dataStream.readShort();
				spriteRects[4 * idx + 1] = dataStream.readShort();
				spriteRects[4 * idx + 2] = dataStream.readShort();
				spriteRects[4 * idx + 3] = dataStream.readShort();
			}
			int partsCount = dataStream.readUnsignedShort();
			spriteParts = new byte[partsCount][];
			for (idx = 0; idx < partsCount; idx++) {
				int partLength = dataStream.readByte() & 0xff;
				spriteParts[idx] = new byte[partLength * 4];
				dataStream.read(spriteParts[idx], 0, partLength * 4);
			}
			int dataCount = dataStream.readUnsignedShort();
			spriteData = new byte[dataCount][];
			for (idx = 0; idx < dataCount; idx++) {
				dataLength = (byte) (dataStream.readByte() & 0xff);
				spriteData[idx] = new byte[dataLength];
				dataStream.read(spriteData[idx], 0, dataLength);
			}
			dataStream.close();
			byteStream.close();
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Moves in pixels and re-derives the tile under the new position. The logical tileX/Y are left
	 * alone until placeAt syncs them.
	 */
	public final void moveBy(int deltaX, int deltaY) {
		pixelX += deltaX;
		pixelY += deltaY;
		targetTileX = pixelX / world.tileWidth;
		targetTileY = pixelY / world.tileHeight;
	}

	/**
	 * Plays the current sequence in a loop. A bad index wraps to 0, and each call counts animLeft
	 * down one step toward the next decision point.
	 */
	private final void advanceAnimation() {
		if (animSequence == null) {
			return;
		}
		if (animIndex >= animSequence.length || animIndex < 0) {
			animIndex = 0;
		}
		spriteFrame = animSequence[animIndex];
		animIndex++;
		if (animLeft > 0) {
			animLeft--;
		}
	}

	/**
	 * Runs an effect object's behaviour each tick. Its tile is recomputed from pixels first, so
	 * hits are checked where the object currently is.
	 */
	private final void useAbility() {
		aggroTimer = 1;
		tileX = pixelX / world.tileWidth;
		tileY = pixelY / world.tileHeight;
		if (ability != -1) {
			// A value of 1 in SHOP_TABLE column 0 marks a projectile. It flies 4 px per tick and
			// applies its effect to the first actor it meets, other than the player and itself,
			// then removes itself and advances a turn.
			if (GameData.SHOP_TABLE[ability][0] == 1) {
				if (animSequence != SEQUENCE_STAND) {
					setAnimation(SEQUENCE_STAND);
				}
				Creature target = world.getActorAt(tileX, tileY);
				if (target != null && target != world.player && target != this) {
					target.takeDamage(attackPower);
					switch (ability) {
					case 45:
						world.placeRandomly(target);
						break;

					case 40:
						// Pushes the target up to 5 tiles in the projectile's direction. A step
						// that canMoveTo refuses is skipped, and the remaining iterations try
						// again.
						for (int k = 0; k < 5; k++) {
							switch (facing) {
							case DIR_UP:
								if (world.canMoveTo(target, target.tileX,
										target.tileY - 1)) {
									target.placeAt(target.tileX, target.tileY - 1);
								}
								break;
							case DIR_DOWN:
								if (world.canMoveTo(target, target.tileX,
										target.tileY + 1)) {
									target.placeAt(target.tileX, target.tileY + 1);
								}
								break;
							case DIR_RIGHT:
								if (world.canMoveTo(target, target.tileX + 1,
										target.tileY)) {
									target.placeAt(target.tileX + 1, target.tileY);
								}
								break;
							case DIR_LEFT:
								if (world.canMoveTo(target, target.tileX - 1,
										target.tileY)) {
									target.placeAt(target.tileX - 1, target.tileY);
								}
								break;
							}
						}

						break;

					case 42:
						if (target.paralysisTurns > 0) {
							target.paralysisTurns = 0;
						}
						if (target.confusionTurns <= 0) {
							target.confusionTurns = 10;
						}
						break;

					case 43:
						if (target.confusionTurns > 0) {
							target.confusionTurns = 0;
						}
						if (target.paralysisTurns <= 0) {
							target.paralysisTurns = 10;
						}
						break;

					case 44:
						// Swaps the target and the player, along with their facings.
						int tempX = target.tileX;
						int tempY = target.tileY;
						byte tempFacing = target.facing;
						target.placeAt(world.player.tileX, world.player.tileY);
						target.facing = world.player.facing;
						world.player.placeAt(tempX, tempY);
						world.player.facing = tempFacing;
						break;

					case 41:
						// Leaves a surviving target at 1 HP and costs the player half its current HP.
						if (target.hp > 0) {
							target.takeDamage(target.hp - 1);
						}
						world.player.takeDamage(world.stats[0] / 2);
						break;
					}
					world.removeActor(this);
					world.advanceTurn();
				}
				// A projectile that travels more than 5 tiles from the player, counted in
				// Manhattan distance, is removed.
				if (Math.abs(tileX - world.player.tileX)
						+ Math.abs(tileY - world.player.tileY) > 5) {
					world.removeActor(this);
					world.advanceTurn();
				}
				switch (facing) {
				case DIR_UP:
					moveBy(0, -4);
					break;

				case DIR_DOWN:
					moveBy(0, 4);
					break;

				case DIR_RIGHT:
					moveBy(4, 0);
					break;

				case DIR_LEFT:
					moveBy(-4, 0);
					break;
				}
			} else {
				// Non-projectile abilities take effect once on the first update and then remove
				// the object and advance a turn.
				switch (ability) {
				case 49:
					// Sets entries 0 to 2 of each first-index row of the visibility grid.
					for (int k = 0; k < world.visibility.length; k++) {
						world.visibility[k][0] = 1;
						world.visibility[k][1] = 1;
						world.visibility[k][2] = 1;
					}

					break;

				case 52:
					for (int k = 0; k < world.actors.length; k++) {
						Creature c = world.actors[k];
						if (c != null && c != world.player) {
							c.takeDamage(attackPower);
						}
					}

					break;

				case 53:
					world.addToBag((GameData.nextPositiveInt() % 2) == 1 ? 1 : 0);
					break;

				case 55:
					// Scatters every other actor and then removes any that land within 5 tiles of
					// the player on both axes.
					for (int k = 0; k < world.actors.length; k++) {
						Creature c = world.actors[k];
						if (c != null && c != world.player) {
							world.placeRandomly(c);
							if (Math.abs(c.tileX - world.player.tileX) < 5
									&& Math.abs(c.tileY - world.player.tileY) < 5) {
								world.removeActor(c);
							}
						}
					}

					break;

				case 47:
					world.player.boostTurns = 20;
					world.bladeBoost = true;
					break;

				case 48:
					for (int k = 0; k < world.actors.length; k++) {
						Creature c = world.actors[k];
						if (c != null && c != world.player) {
							c.holdTurns = 10;
						}
					}

					break;

				case 54:
					world.player.trapProof = true;
					break;

				case 51:
					world.stats[0] = world.getStat(0);
					break;

				case 46:
					for (int k = 0; k < world.actors.length; k++) {
						Creature c = world.actors[k];
						if (c != null && c != world.player) {
							c.attackPower /= 2;
						}
					}

					break;

				case 50:
					for (int k = 0; k < world.actors.length; k++) {
						Creature c = world.actors[k];
						if (c != null && c != world.player) {
							c.paralysisTurns = 30;
						}
					}

					break;
				}
				world.removeActor(this);
				world.advanceTurn();
			}
		} else {
			// Visual effects with ability -1 count down animLeft here as well as in
			// advanceAnimation, and are removed once it is zero or below. A 4-frame sequence set
			// to 4 reaches -1 on the third update.
			animLeft--;
			if (animLeft <= -animLeft) {
				world.removeActor(this);
				return;
			}
		}
	}

	/**
	 * Snaps the tile, the target tile and the pixel position together, with the pixel position at
	 * the tile centre. For example, with 16-px tiles, tile 3 gives pixel 56.
	 */
	public final void placeAt(int tileX, int tileY) {
		this.tileX = tileX;
		targetTileX = tileX;
		this.tileY = tileY;
		targetTileY = tileY;
		pixelX = this.tileX * world.tileWidth + world.tileWidth / 2;
		pixelY = this.tileY * world.tileHeight + world.tileHeight / 2;
	}

	/**
	 * The index restarts only when the sequence changes, but animLeft is always reset, so
	 * repeating the same action continues the loop from where it was.
	 */
	public final void setAnimation(byte seq[]) {
		if (animSequence != seq) {
			animIndex = 0;
			animSequence = seq;
		}
		animLeft = animSequence.length;
		spriteFrame = animSequence[0];
	}

	/**
	 * lastDamage is reduced to the HP actually lost when health hits zero. With 5 HP and an
	 * 8-point hit, stats[0] becomes 0 and lastDamage becomes 5. Monster hp is not clamped and can
	 * go negative. Any hit ends paralysis.
	 */
	public final void takeDamage(int amount) {
		lastDamage = amount;
		if (this == world.player) {
			world.stats[0] -= amount;
			if (world.stats[0] <= 0) {
				lastDamage = world.stats[0] + amount;
				world.stats[0] = 0;
			}
		} else {
			hp -= amount;
			if (hp <= 0) {
				lastDamage = hp + amount;
			}
		}
		damagePopupTimer = 10;
		paralysisTurns = 0;
	}

	/** Attempt to move one tile in the given direction */
	private boolean tryStep(int direction) {
		int offsetX = 0;
		int offsetY = 0;
		if (direction == 2)
			offsetX = 1;
		else if (direction == 3)
			offsetX = -1;
		else if (direction == 0)
			offsetY = -1;
		else if (direction == 1)
			offsetY = 1;
		facing = (byte) direction;
		if (world.canMoveTo(this, tileX + offsetX, tileY + offsetY)) {
			action = 1;
			tileX += offsetX;
			tileY += offsetY;
			return true;
		}
		action = 0;
		return false;
	}

	/** Main update tick for this creature: AI, movement, animation */
	final void update() {
		switch (kind) {
		default:
			updateMonster();
			break;
		case KIND_VILLAGER:
			aggroTimer = 0;
			break;
		case KIND_EFFECT:
			useAbility();
			break;
		case KIND_PLAYER:
		case 2:
		case 3:
			updatePlayer();
			break;
		}
		// Walk sliding is picked by matching the live sequence against the walk rows by identity,
		// moving 4 px per tick while walk frames remain.
		if (animLeft > 0 && action == 1) {
			if (animSequence == frameTable[1][0]) {
				moveBy(0, -4);
			} else if (animSequence == frameTable[1][1]) {
				moveBy(0, 4);
			} else if (animSequence == frameTable[1][3]) {
				moveBy(-4, 0);
			} else if (animSequence == frameTable[1][2]) {
				moveBy(4, 0);
			}
		}
		advanceAnimation();
		if (damagePopupTimer > 0) {
			damagePopupTimer--;
		}
	}

	/**
	 * Casts the skill chosen by stats[3], and only when stats[9] is 2. The row in SKILL_TABLE
	 * comes from stats[10] - 2: column 0 is the stamina cost, column 1 the duration and column 3
	 * the action whose animation plays.
	 */
	private void castSkill() {
		if (world.stats[9] != 2) {
			return;
		}
		attackPower = world.getStat(2);
		byte spellEntry[][] = GameData.SKILL_TABLE[world.stats[10] - 2];
		int spellIndex = world.stats[3];
		if (world.stats[GameCanvas.STAT_STAMINA] >= spellEntry[spellIndex][0]) {
			world.stats[GameCanvas.STAT_STAMINA] -= spellEntry[spellIndex][0];
		} else {
			world.addMessage("体力无");
			return;
		}
		action = spellEntry[spellIndex][3];
		setAnimation(frameTable[action][facing]);
		int offsetX = 0;
		int offsetY = 0;
		if (facing == 2) {
			offsetX = 1;
		} else if (facing == 3) {
			offsetX = -1;
		} else if (facing == 0) {
			offsetY = -1;
		} else if (facing == 1) {
			offsetY = 1;
		}
		// Most skills act on the actor on the tile in front of the caster, found from the same
		// facing offsets that tryStep uses.
		Creature nearbyTarget = world.getActorAt(tileX + offsetX, tileY + offsetY);
		if (spellIndex == 0) {
			world.stats[0] += 50;
			if (world.stats[0] > world.getStat(0)) {
				world.stats[0] = world.getStat(0);
			}
			world.addMessage("生命+50");
		} else if (spellIndex == 1) {
			doubleDefenseTurns = spellEntry[spellIndex][1];
			world.shieldDoubled = true;
		}
		// When stats[10] is 2, skills 2 to 4 are paralyse, hitting all four neighbours, and double
		// attack. Otherwise they are random damage of 10 to 29 or 15 to 44 with an effect, or a
		// 7-in-10 paralyse (rolls 3 to 9 of 0 to 9).
		if (world.stats[10] == 2) {
			if (spellIndex == 2) {
				if (nearbyTarget != null) {
					nearbyTarget.paralysisTurns = spellEntry[spellIndex][1];
				}
			} else if (spellIndex == 3) {
				nearbyTarget = world.getActorAt(world.player.tileX + 1,
						world.player.tileY);
				if (nearbyTarget != null) {
					nearbyTarget.takeDamage(attackPower);
				}
				nearbyTarget = world.getActorAt(world.player.tileX - 1,
						world.player.tileY);
				if (nearbyTarget != null) {
					nearbyTarget.takeDamage(attackPower);
				}
				nearbyTarget = world.getActorAt(world.player.tileX,
						world.player.tileY + 1);
				if (nearbyTarget != null) {
					nearbyTarget.takeDamage(attackPower);
				}
				nearbyTarget = world.getActorAt(world.player.tileX,
						world.player.tileY - 1);
				if (nearbyTarget != null) {
					nearbyTarget.takeDamage(attackPower);
				}
			} else if (spellIndex == 4) {
				doubleAttackTurns = spellEntry[spellIndex][1];
				world.bladeDoubled = true;
			}
		} else if (spellIndex == 2) {
			if (nearbyTarget != null) {
				nearbyTarget.takeDamage(10 + (GameData.nextPositiveInt() % 20));
				Creature effect = new Creature(world, world.actorSprites[KIND_EFFECT], 8, 20, KIND_EFFECT);
				effect.placeAt(nearbyTarget.tileX, nearbyTarget.tileY);
				effect.setAnimation(SEQUENCE_SPELL);
				effect.ability = -1;
				world.addActor(effect);
			}
		} else if (spellIndex == 3) {
			if (nearbyTarget != null) {
				nearbyTarget.takeDamage(15 + (GameData.nextPositiveInt() % 30));
				Creature effect = new Creature(world, world.actorSprites[KIND_EFFECT], 8, 20, KIND_EFFECT);
				effect.placeAt(nearbyTarget.tileX, nearbyTarget.tileY);
				effect.ability = -1;
				effect.setAnimation(SEQUENCE_SLASH);
				world.addActor(effect);
			}
		} else if (spellIndex == 4) {
			if (nearbyTarget != null && GameData.nextPositiveInt() % 10 > 2) {
				nearbyTarget.paralysisTurns = spellEntry[spellIndex][1];
			}
		}
	}
}
