/*
 * Runs a scripted boss fight for one of four stages, using route and attack tables built once
 * during construction and then read tick by tick. The constructor sizes the shared bossSprites and
 * image arrays. loadBossResources then loads the images and animation track, places the boss and
 * fills movePath, attackSlots and attackPatterns. On each tick, updateState steps a three-state
 * machine and walks movePath[1], while updateAttack advances attackTimer through attackPatterns
 * and runAttackPattern spawns bullets through GameCanvas. The boss position lives in centerX and
 * centerY and is copied onto the sprite. The aim vector, flash timer and enemy tables are shared
 * through GameCanvas.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives one stage's boss. It builds the boss sprite, route and attack script, steps movement and
 * attacks each tick, plays the warning flash and its destruction, and takes damage. Per-tick calls
 * arrive through the static wrappers at the bottom.
 */
public final class BossController {
   
   /**
    * Boss centre in screen pixels. Every spawn point is this plus an attackSlots offset, and
    * moveAlongPath copies both values onto the sprite after each move.
    */
   public int centerX;
   public int centerY;
   /**
    * Set to maxHealth at load and lowered only by takeDamage, which does not clamp, so it can drop
    * below zero.
    */
   public int health;
   /**
    * Chosen per stage in the constructor: 20000 for stages 1 and 3, 30000 for stage 2 and 80000
    * for stage 4.
    */
   public int maxHealth;
   /**
    * Index of the attackPatterns row now running. updateAttack advances it when a row finishes and
    * wraps it to 0 past the end.
    */
   public int patternIndex;
   /**
    * Each row is one script entry that runs to completion before patternIndex moves on. The row's
    * last value is the only slot whose pass can end the entry.
    */
   public int[][] attackPatterns;
   /**
    * Spawn points as {x offset, y offset, side, used}. The offsets are added to the boss centre,
    * and side is a sign that mirrors the sweep in commands 2 and 3. The last value starts at -1
    * and is set to 1 once the slot fires.
    */
   public int[][] attackSlots;
   /**
    * Route tables indexed [route][step][value]. updateState walks movePath[1] step by step and
    * wraps pathIndex at its length.
    */
   public short[][][] movePath;
   /**
    * Current step in movePath[1]. Because it is a byte, a route longer than 127 steps would
    * overflow the increment before the modulo is applied.
    */
   public byte pathIndex;
   /**
    * Ticks spent in the current wait step, reset to 0 when it equals the step's count. A byte can
    * never equal a count above 127, so wait counts must stay at or below that.
    */
   public byte waitCounter;
   /**
    * Gates drawFlash and takeDamage. The constructor leaves it false and this class never sets it,
    * so flash and damage do nothing until it is set to true elsewhere.
    */
   public boolean active;
   /**
    * Stays false until updateState's start check passes for the stage. takeDamage ignores hits
    * while it is false.
    */
   public boolean started;
   /**
    * Index 0 holds the stage's boss image and any later index holds the effect image. The array is
    * passed with the track to the AnimSprite constructor.
    */
   public Image[] images;
   /**
    * Destruction frame count. playDestruction raises it before checking it, so the first call sees
    * 1.
    */
   public int frameCounter;
   /**
    * State 0 waits for the sprite's action to be 0, state 1 is a one-tick pass-through, and state
    * 2 follows the route. Stages 1 to 3 start in state 2, while stage 4 is set to 0 at load.
    */
   public byte state;
   /**
    * Ticks into the current attack entry. It starts at -1 and is reset to -1 after each entry, so
    * the next updateAttack call passes tick 0.
    */
   public int attackTimer;
   public byte[] dropOffset;
   public byte[] swayOffset;
   /**
    * Counts every updateState call. moveAlongPath moves the boss only when this is a multiple of
    * 3.
    */
   private int tickCounter;
   /**
    * Ranges from 1 to 4. It serves as a 1-based index into game.bossSprites and in resource
    * paths.
    */
   public byte stage;
   /**
    * The game whose bossSprites, heroSprite and timeScale fields this class reads or writes
    * directly, and which every static GameCanvas helper here is given.
    */
   public final GameCanvas game;
   
   /**
    * stage must be 1 to 4, since only those cases size images, and loadBossResources reads stage,
    * images and the resized bossSprites array.
    */
   public BossController(GameCanvas parent, byte stageNumber){
      this.game = parent;
      this.patternIndex = 0;
      this.pathIndex = 0;
      this.waitCounter = 0;
      this.active = false;
      this.started = false;
      this.frameCounter = 0;
      // With state 2, the first updateState tick for stages 1 to 3 takes one route step before the
      // start check sets state back to 0.
      this.state = 2;
      this.attackTimer = -1;
      this.tickCounter = 0;
      this.stage = stageNumber;
      switch(this.stage){
      case 1:
         this.maxHealth = 20000;
         // bossSprites is replaced by an array just long enough for index stage - 1.
         parent.bossSprites = new AnimSprite[1];
         // Stages 1 and 4 get two image slots (boss plus effect) and stages 2 and 3 get one.
         // loadBossResources loads one file per slot.
         this.images = new Image[2];
         break;
      case 2:
         this.maxHealth = 30000;
         parent.bossSprites = new AnimSprite[2];
         this.images = new Image[1];
         break;
      case 3:
         this.maxHealth = 20000;
         parent.bossSprites = new AnimSprite[3];
         this.images = new Image[1];
         break;
      // Stage 4 keeps the existing bossSprites array, which must already have room for index 3.
      case 4:
         this.maxHealth = 80000;
         this.images = new Image[2];
         break;
      default:
         break;
      }
      
      this.loadBossResources();
   }
   
   /**
    * The sprite has to exist before its x and y are written, so the animation is loaded before the
    * boss is placed. The per-stage tables are built last and may adjust centerY.
    */
   private void loadBossResources(){
      for (int imageIndex = 0; imageIndex < this.images.length; imageIndex++) {
         if(imageIndex == 0){
            // For stage 2 this reads /boss2/boss_0.png. Every other slot reads the shared
            // /effect.png.
            this.images[imageIndex] = GameCanvas.loadImageFor(this.game, "/boss" + this.stage + "/boss_" + imageIndex + ".png");
         }else {
            this.images[imageIndex] = GameCanvas.loadImageFor(this.game, "/effect.png");
         }
         
      }
      AnimTrack track = new AnimTrack();

      try {
         // The track file is chosen by stage, for example /anim/enemy/BOSS_3.anim for stage 3, and
         // the sprite is stored at bossSprites[stage - 1].
         track.load("/anim/enemy/BOSS_" + this.stage + ".anim");
         this.game.bossSprites[this.stage - 1] = new AnimSprite(track, this.images);
      } catch (IOException ex) {
      }

      // Health is refilled to the full stage value on every load.
      this.health = this.maxHealth;
      this.centerX = GameCanvas.screenWidth >> 1;
      // Both starting positions are centred horizontally. Stage 1 starts on the bottom edge and
      // the others at mid-height.
      if(this.stage == 1){
         this.centerY = GameCanvas.screenHeight;
      }else {
         this.centerY = GameCanvas.screenHeight >> 1;
      }
      this.game.bossSprites[this.stage - 1].x = this.centerX;
      this.game.bossSprites[this.stage - 1].y = this.centerY;
      // Only stage 4 begins in state 0, so its first ticks wait for the sprite action instead of
      // taking a route step.
      if(this.stage == 4){
         this.state = 0;
      }
      
      // movePath[1] is the looping route; {-999, n} waits n ticks, {x, y, speed} moves to a point.
      // attackPatterns entries: {-n} waits n ticks, {command, slot...} fires from the listed slots.
      switch(this.stage){
      case 1:
         // Stage 1 route, traced: wait 100 ticks, move to (86, 10) at speed 10, then wait 1 tick.
         // It continues with slower speed-2 or speed-3 moves between waits and ends on a 50-tick
         // wait before wrapping to the first step.
         this.movePath = new short[][][]{
                     {{-999, 1}, {99, 30, 10}},
                     {
                        {-999, 100},
                        {86, 10, 10},
                        {-999, 1},
                        {86, 20, 2},
                        {-999, 4},
                        {127, 30, 2},
                        {-999, 4},
                        {127, 50, 2},
                        {-999, 5},
                        {48, 32, 3},
                        {-999, 30},
                        {88, 50, 2},
                        {-999, 50},
                     }
                  };
         // Stage 1 has 24 slots in left/right pairs with mirrored x offsets. Pattern rows refer to
         // them as indices 0 to 23.
         this.attackSlots = new int[][]{
                     {11, -3, -1, -1},
                     {-11, -3, -1, -1},
                     {-17, -49, 1, -1},
                     {17, -49, -1, -1},
                     {-17, -44, 1, -1},
                     {17, -44, 1, -1},
                     {-17, -39, 1, -1},
                     {17, -39, 1, -1},
                     {-17, -33, 1, -1},
                     {17, -33, 1, -1},
                     {-23, -35, 1, -1},
                     {23, -35, 1, -1},
                     {-42, -34, 1, -1},
                     {42, -34, -1, -1},
                     {-42, -28, 1, -1},
                     {42, -28, 1, -1},
                     {-61, -25, 1, -1},
                     {61, -25, 1, -1},
                     {-62, -20, 1, -1},
                     {62, -20, 1, -1},
                     {-80, -17, 1, -1},
                     {80, -17, 1, -1},
                     {-80, -12, 1, -1},
                     {80, -12, 1, -1}
                  };
         // Stage 1 script traced: pause 90, command 0 from slots 0 and 1, pause 20, then command
         // 15 from slots 2 to 11. Three command 16 rows follow, covering slots 12 to 23, each
         // followed by a pause.
         this.attackPatterns = new int[][]{
                     {-90},
                     {0, 0, 1},
                     {-20},
                     {15, 2, 3, 4, 5, 6, 7, 8 ,9, 10, 11},
                     {-30},
                     {16, 12, 13, 14, 15},
                     {-50},
                     {16,  16, 17, 18, 19},
                     {-20},
                     {16,  20, 21, 22, 23},
                     {-40}
                  };
        
         break;
      case 2:
         // This is set after the sprite was placed at mid-height, so the sprite keeps that y until
         // moveAlongPath first moves the boss and copies centerY onto it.
         this.centerY = 300;
         
         // Stage 2 opens with a 20-tick wait and a slow speed-1 move to (88, 60). Waits then
         // alternate with faster moves, including two back-to-back speed-8 moves.
         this.movePath = new short[][][]{
                     {},
                     {
                        {-999, 20},
                        {88, 60, 1},
                        {-999, 40},
                        {62, 30, 5},
                        {-999, 30},
                        {114, 75, 4},
                        {-999, 30},
                        {62, 87, 8},
                        {115, 33, 8},
                        {-999, 60},
                        {88, 66, 2},
                        {-999, 60},
                     }
                  };
         // Six slots: 0 and 1 are the outer pair at x ±30, and 2 to 5 are inner points near x ±10.
         // The stage 2 rows reference indices up to 5.
         this.attackSlots = new int[][]{
                     {-30, -28, 0, -1},
                     {30, -28, -1, -1},
                     {-10, -30, -1, -1},
                     {10, -28, 1, -1},
                     {-10, -28, 1, -1},
                     {10, -30, -1, -1},

                  };
         // Stage 2 has no leading pause, so its first row fires command 8 from slots 0 and 1 on
         // the very first attack tick.
         this.attackPatterns = new int[][]{
                     {8, 0, 1},
                     {-10},
                     {12, 0, 1},
                     {-20},
                     {5, 4, 5},
                     {-10},
                     {1, 4, 5},
                     {1, 4, 5},
                     {-30},
                     {8, 4, 5},
                     {-50},
                     {8, 0, 1},
                     {-20},
                     {8, 2, 3},
                     {-30},
                     {8, 0, 1},
                     {-50},
                  };
         break;
      case 3:
         this.movePath = new short[][][]{
                     {},
                     {
                        {-999, 40},
                        {87, 18, 7},
                        {-999, 20},
                        {139, 26, 4},
                        {-999, 40},
                        {36, 81, 4},
                        {-999, 40},
                        {134, 66, 4},
                        {-999, 30},
                        {39, 29, 2},
                        {-999, 10},
                        {89, 73, 3},
                        {-999, 50},
                        {38, 114, 12},
                        {-999, 10},
                        {87, 61, 3},
                        {-999, 60},
                     }
                  };
         // Each stage 3 slot pair has mirrored x offsets. Slots 4 and 5 sit 84 pixels above the
         // centre.
         this.attackSlots = new int[][]{
                     {-36, -28, 0, -1},
                     {36, -28, -1, -1},

                     {-32, -24, 1, -1},
                     {32, -24, -1, -1},

                     {-12, -84, 1, -1},
                     {12, -84, -1, -1},
                  };
         // The stage 3 script uses commands 0, 8 and 14 on slot pairs 0-1, 2-3 and 4-5, with
         // pauses of 20 to 50 ticks between them.
         this.attackPatterns = new int[][]{
                     {-40},
                     {0, 0, 1},
                     {-20},
                     {0, 2, 3},
                     {-40},
                     {0, 4, 5},
                     {-30},
                     {0, 0, 1},
                     {-40},
                     {0, 0, 1},
                     {-20},
                     {8, 2, 3},
                     {-20},
                     {14, 2, 3},
                     {-30},
                     {14, 4, 5},
                     {-50},
                  };
         break;
      case 4:
         // Stage 4 opens with a speed-10 move to y = -31, above the top edge, followed directly by
         // a move back down. Later, four back-to-back speed-10 moves lead into a slow final move
         // and a 50-tick wait.
         this.movePath = new short[][][]{
                     {{60, 30, 1}, {140, 30, 1}},
                     {
                        {-999, 30},
                        {88, -31, 10},
                        {88, 66, 8},
                        {-999, 30},
                        {136, 104, 5},
                        {-999, 20},
                        {33, 55, 4},
                        {-999, 20},
                        {40, 88, 2},

                        {-999, 30},
                        {122, 59, 3},
                        {-999, 10},
                        {89, 70, 2},
                        {-999, 30},
                        {130, 138, 10},
                        {44, 103, 10},
                        {136, 83, 10},
                        {40, 57, 10},
                        {87, 73, 2},
                        {-999, 50},
                     }
                  };
         // Slot 5 is the only stage 4 slot below the centre (y offset 4). Slot 0 has side 0, so
         // command 2 fires its mirrored two-bullet branch there.
         this.attackSlots = new int[][]{
                     {0, -22, 0, -1},
                     {-5, -25, -1, -1},
                     {6, -25, 1, -1},
                     {-32, -1, -1, -1},
                     {33, -1, 1, -1},
                     {0, 4, -1, -1},
                  };
         // Stage 4 mixes single-slot rows such as {14, 0} with multi-slot rows. Pairs like {12, 0}
         // then {13, 0}, or {8, 0} then {4, 1, 2, 3, 4}, run back to back with no pause between
         // them.
         this.attackPatterns = new int[][]{
                     {-30},
                     {7, 3, 4},
                     {-20},
                     {12, 0},
                     {13, 0},
                     {-5},
                     {14, 0},
                     {-10},
                     {14, 1},
                     {-10},
                     {14, 3},
                     {-10},
                     {14, 4},
                     {-30},
                     {9, 0},
                     {-10},
                     {8, 0},
                     {4, 1, 2, 3, 4},
                     {-20},
                     {2, 3, 4},
                     {-10},
                     {2, 0},
                     {-30},
                     {1, 3, 4},
                     {-30},
                     {10, 3, 4},
                     {7, 5},
                     {-30},
                     {3, 5},
                     {9, 5},
                     {-50},
                     {11, 5},
                     {-50},
                     {8, 0},
                     {-30},
                  };
         break;
      default:
         break;
      }
   }
   
   /**
    * Draws the sprite at its own x and y through GameCanvas.graphicsWrapper, then advances its
    * frame. All four stages take the same path, so the switch only filters out other stage values.
    */
   private void updateAnimation(){
      switch(this.stage){
      case 1:
         game.bossSprites[this.stage - 1].draw(GameCanvas.graphicsWrapper, game.bossSprites[this.stage - 1].x, game.bossSprites[this.stage - 1].y, false, false);
         game.bossSprites[this.stage - 1].nextFrame();
         break;
      case 2:
         game.bossSprites[this.stage - 1].draw(GameCanvas.graphicsWrapper, game.bossSprites[this.stage - 1].x, game.bossSprites[this.stage - 1].y, false, false);
         game.bossSprites[this.stage - 1].nextFrame();
         break;
      case 3:
         game.bossSprites[this.stage - 1].draw(GameCanvas.graphicsWrapper, game.bossSprites[this.stage - 1].x, game.bossSprites[this.stage - 1].y, false, false);
         game.bossSprites[this.stage - 1].nextFrame();
         break;
      case 4:
         game.bossSprites[this.stage - 1].draw(GameCanvas.graphicsWrapper, game.bossSprites[this.stage - 1].x, game.bossSprites[this.stage - 1].y, false, false);
         game.bossSprites[this.stage - 1].nextFrame();
         break;
      default:
         break;
      }
   }

   /**
    * Blinks the warning image and counts the shared GameCanvas.flashTimer up to 99, where
    * flashDone latches.
    */
   private void drawFlash(Graphics g){
      // Nothing is drawn or counted unless the boss is active and the boss fight is on, so the
      // timer pauses otherwise.
      if (!this.active || !GameCanvas.isBossFight(this.game)) {
         return;
      }
      // The image shows while the timer is 40 to 49, 60 to 69 and 80 to 89, which gives three
      // ten-tick blinks. Anchor 3 is HCENTER | VCENTER in MIDP Graphics, so the image is centred
      // on the screen.
      if (GameCanvas.flashTimer >= 40 && GameCanvas.flashTimer % 20 < 10 && !GameCanvas.flashDone) {
         g.drawImage(GameCanvas.dangerImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
      }
      // At 99 the timer stops rising and flashDone stays true, which keeps the image hidden from
      // then on.
      if (GameCanvas.flashTimer >= 99) {
         GameCanvas.flashDone = true;
      } else {
         GameCanvas.flashTimer++;
      }
   }

   /**
    * Plays a 39-frame death sequence and returns true only on frame 39. Later calls draw nothing
    * and return false, so the caller must act on the first true.
    */
   private boolean playDestruction(Graphics g){
      boolean finished = false;
      this.frameCounter++;
      // Frames 1 to 19 keep drawing the animated boss under three explosions: two 20 pixels up and
      // to either side, and one on the centre. Each explosion is given the current frame.
      if(this.frameCounter < 20){

               switch(this.stage){
               case 1:
                  game.bossSprites[this.stage - 1].draw(GameCanvas.graphicsWrapper, game.bossSprites[this.stage - 1].x, game.bossSprites[this.stage - 1].y, false, false);
                  game.bossSprites[this.stage - 1].nextFrame();
                  break;
               case 2:
                  game.bossSprites[this.stage - 1].draw(GameCanvas.graphicsWrapper, game.bossSprites[this.stage - 1].x, game.bossSprites[this.stage - 1].y, false, false);
                  game.bossSprites[this.stage - 1].nextFrame();
                  break;
               case 3:
                  game.bossSprites[this.stage - 1].draw(GameCanvas.graphicsWrapper, game.bossSprites[this.stage - 1].x, game.bossSprites[this.stage - 1].y, false, false);
                  game.bossSprites[this.stage - 1].nextFrame();
                  break;
               case 4:
                  game.bossSprites[this.stage - 1].draw(GameCanvas.graphicsWrapper, game.bossSprites[this.stage - 1].x, game.bossSprites[this.stage - 1].y, false, false);
                  game.bossSprites[this.stage - 1].nextFrame();
                  break;
               default:
                  break;
               }
         GameCanvas.drawBossExplosionFor(this.game, g, (this.frameCounter), this.centerX - 20, this.centerY - 20);
         GameCanvas.drawBossExplosionFor(this.game, g, (this.frameCounter), this.centerX + 20, this.centerY - 20);
         GameCanvas.drawBossExplosionFor(this.game, g, (this.frameCounter), this.centerX, this.centerY);
      }
      else if(this.frameCounter < 40){
         // Frames 20 to 39 blank the whole screen, switching between black and white every two
         // frames of the current boss's counter.
         if((GameCanvas.getCurrentBoss(this.game).frameCounter % 4) < 2){
            g.setColor(0);
         }else {
            g.setColor(0xFFFFFF);
         }
         g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         
         // Bomb effects spread out 2 pixels per frame from the centre, so on frame 30 they sit 20
         // pixels away. The remainder of (frame - 20) / 4 picks which of the surrounding points
         // get an effect on that frame.
         if(((this.frameCounter - 20) % 4) == 0){
            GameCanvas.drawBombFxFor(this.game, g, (this.frameCounter - 20), this.centerX - 2 * (this.frameCounter - 20), this.centerY - 2 * (this.frameCounter - 20));
            GameCanvas.drawBombFxFor(this.game, g, (this.frameCounter - 20), this.centerX, this.centerY - 2 * (this.frameCounter - 20));
            GameCanvas.drawBombFxFor(this.game, g, (this.frameCounter - 20), this.centerX + 2 * (this.frameCounter - 20), this.centerY - 2 * (this.frameCounter - 20));

            GameCanvas.drawBombFxFor(this.game, g, (this.frameCounter - 20), this.centerX - 2 * (this.frameCounter - 20), this.centerY);
         }
         else if(((this.frameCounter - 20) % 4) == 1){
            GameCanvas.drawBombFxFor(this.game, g, (this.frameCounter - 20), this.centerX + 2 * (this.frameCounter - 20), this.centerY);
            GameCanvas.drawBombFxFor(this.game, g, (this.frameCounter - 20), this.centerX - 2 * (this.frameCounter - 20), this.centerY + 2 * (this.frameCounter - 20));
            GameCanvas.drawBombFxFor(this.game, g, (this.frameCounter - 20), this.centerX, this.centerY + 2 * (this.frameCounter - 20));

            GameCanvas.drawBombFxFor(this.game, g, (this.frameCounter - 20), this.centerX + 2 * (this.frameCounter - 20), this.centerY + 2 * (this.frameCounter - 20));

         }
         else if(((this.frameCounter - 20) % 4) == 2){
            GameCanvas.drawBombFxFor(this.game, g, (this.frameCounter - 20), this.centerX + 2 * (this.frameCounter - 20), this.centerY - 2 * (this.frameCounter - 20));
            GameCanvas.drawBombFxFor(this.game, g, (this.frameCounter - 20), this.centerX - 2 * (this.frameCounter - 20), this.centerY + 2 * (this.frameCounter - 20));


            GameCanvas.drawBombFxFor(this.game, g, (this.frameCounter - 20), this.centerX - 2 * (this.frameCounter - 20), this.centerY);
         }
         else if(((this.frameCounter - 20) % 4) == 3){
            GameCanvas.drawBombFxFor(this.game, g, (this.frameCounter - 20), this.centerX - 2 * (this.frameCounter - 20), this.centerY);
            GameCanvas.drawBombFxFor(this.game, g, (this.frameCounter - 20), this.centerX + 2 * (this.frameCounter - 20), this.centerY - 2 * (this.frameCounter - 20));
            GameCanvas.drawBombFxFor(this.game, g, (this.frameCounter - 20), this.centerX - 2 * (this.frameCounter - 20), this.centerY + 2 * (this.frameCounter - 20));

         }
         else {
            GameCanvas.drawBombFxFor(this.game, g, (this.frameCounter - 20), this.centerX - 2 * (this.frameCounter - 20), this.centerY + 2 * (this.frameCounter - 20));
            GameCanvas.drawBombFxFor(this.game, g, (this.frameCounter - 20), this.centerX + 2 * (this.frameCounter - 20), this.centerY - 2 * (this.frameCounter - 20));

            GameCanvas.drawBombFxFor(this.game, g, (this.frameCounter - 20), this.centerX - 2 * (this.frameCounter - 20), this.centerY - 2 * (this.frameCounter - 20));

            GameCanvas.drawBombFxFor(this.game, g, (this.frameCounter - 20), this.centerX, this.centerY - 2 * (this.frameCounter - 20));
         }
         
         
         // Only frame 39 reports completion, and this class never resets frameCounter, so the
         // sequence plays once per controller.
         if(this.frameCounter == 39){
            finished = true;
         }
      }
      return finished;
   }
   
   /**
    * Runs one route step and reports whether it is done. A wait step counts calls; a move step
    * heads toward (step[0], step[1]) with step[2] passed to aimAt as the speed.
    */
   private boolean moveAlongPath(short[] step){
      boolean arrived = false;
      // {-999, n}: wait n ticks
      if(step[0] == -999){
         waitCounter++;
         // The wait ends on equality, not >=, so {-999, 1} finishes on its first call and {-999,
         // 100} on its hundredth.
         if(waitCounter == step[1]){
            waitCounter = 0;
            arrived = true;
         }
      }else {
         // Only ticks where tickCounter is a multiple of 3 move the boss, so a move step covers
         // ground on one tick in three.
         if(this.tickCounter % 3 == 0){

            // The vector passes through the shared aim slot in GameCanvas, which command 14 also
            // writes, so it is read straight after being set.
            GameCanvas.setAimVector(this.game, GameCanvas.aimAt(this.centerX, this.centerY, step[0], step[1], step[2]));
            // Each move adds a quarter of the aimAt vector, truncated toward zero. A
            // component of 10 moves 2, one of -6 moves -1, and anything from -3 to 3 moves
            // nothing.
            this.centerX += GameCanvas.getAimVector(this.game)[0] / 4;
            this.centerY += GameCanvas.getAimVector(this.game)[1] / 4;
            this.game.bossSprites[this.stage - 1].y = this.centerY;
            this.game.bossSprites[this.stage - 1].x = this.centerX;
         }
         // Arrival is tested on every tick, including ticks that do not move, with a tolerance of
         // 4 pixels on x and 10 on y. A boss at (90, 18) has reached (88, 10).
         if(Math.abs(centerX - step[0]) <= 4 && Math.abs(centerY - step[1]) <= 10){
            arrived = true;
         }
      }
      
      return arrived;
   }
   /**
    * Runs once per tick: first the state switch, then the start check. For stages 1 to 3 the start
    * check passes on the very first tick.
    */
   private void updateState(){
      this.tickCounter++;
      switch(this.state){
      case 0:
         if(game.bossSprites[this.stage - 1].getAction() == 0){
            this.state = 1;
         }
         break;
      case 1:
         // State 1 lasts exactly one tick before the route begins.
         this.state = 2;
         
         break;
      case 2:
         
         // A finished step advances pathIndex and the modulo wraps it. Stage 2's route has 12
         // steps, so index 11 goes back to 0.
         if(this.moveAlongPath(this.movePath[1][this.pathIndex])){
            this.pathIndex++;
            this.pathIndex = (byte)(this.pathIndex % this.movePath[1].length);
         }
         break;
      default:
         break;
      }
      
      // Runs until started is set. For stages 1 to 3 it resets pathIndex so the route replays from
      // its first step, and sets state to 0 so the boss waits on its sprite action before moving.
      if(!this.started){
         if(this.state > 0){
            switch(this.stage){
            case 1:
               this.started = true;
               this.pathIndex = 0;
               this.state = 0;
               // Each stage writes its own value into game.timeScale: 1 for stage 1, 4 for stages
               // 2 and 3, and 2 for stage 4.
               this.game.timeScale = 1;
               break;
            case 2:
               
               this.started = true;
               this.pathIndex = 0;
               this.state = 0;
               this.game.timeScale = 4;
               break;
            case 3:
               this.started = true;
               this.pathIndex = 0;
               this.state = 0;
               this.game.timeScale = 4;
               break;
            case 4:
               // wait until no enemy of type 39 is still alive
               boolean startNow = true;
               // Stage 4 checks the first 20 enemy entries on every tick. While any type-39 enemy
               // among them is alive, the boss stays unstarted but still moves along the route in
               // state 2, and takeDamage ignores hits.
               for(int i = 0; i < 20; i++){
                  if(GameCanvas.getEnemyTypes(this.game)[i] == 39 && GameCanvas.getEnemyAlive(this.game)[i]){
                     startNow = false;
                     break;
                  }
               }
               if(startNow){
                  this.started = true;
                  this.pathIndex = 0;
                  // Unlike the other stages, stage 4 goes straight to state 2 with pathIndex 0,
                  // since its sprite wait already happened in state 0.
                  this.state = 2;
                  this.game.timeScale = 2;
               }
               break;
            default:
               break;
            }
            
         }
      }
   }
   /**
    * Adds one tick and runs the current entry with that tick. When the entry completes, it resets
    * the timer to -1 and moves to the next row, wrapping at the end of the script.
    */
   private void updateAttack(){
      this.attackTimer++;
      // Worked example: starting from timer -1 with entry {-90}, the calls see ticks 0 to 90, and
      // the 91st call ends the pause.
      if(this.runAttackPattern(this.attackPatterns[this.patternIndex], this.attackTimer)){
         this.attackTimer = -1;
         this.patternIndex++;
         if(this.patternIndex >= this.attackPatterns.length){
            this.patternIndex = 0;
         }
      }
   }
   
   /**
    * Interprets one script entry for the given tick and returns true when it is over. Pauses
    * compare the tick with their length. Commands loop over every listed slot and spawn bullets
    * from each slot's point on the command's own ticks, and only the last slot's pass can set the
    * result.
    */
   private boolean runAttackPattern(int[] info, int tick){
      boolean finished = false;
      // The command is narrowed to a byte, so row heads must stay within -128 to 127. Pauses up to
      // 90 and commands up to 99 fit.
      byte cmd = (byte)info[0];
      byte slot = 0;
      int waveIndex = 0;
      
      if(cmd < 0){
         // {-40} ends when the tick equals 40 and spawns no bullets.
         if(tick == -cmd){
            finished = true;
         }  
      }else {
         for (int entryIndex = 1; entryIndex < info.length; entryIndex++) {
            
            // Slot indices at or past the slot count are skipped. Because finished is only set on
            // the last entry's pass, the last listed slot must be in range for the entry ever to
            // end.
            if ((slot = (byte) info[entryIndex]) < this.attackSlots.length){

               attackSlots[slot][3] = 1; // mark this attack slot as used

               // Every branch below spawns at (centerX + slot x offset, centerY + slot y offset)
               // and uses the tick to decide when to fire and when to finish.
               switch(cmd){
               case 0:
                  // Command 0 fires a five-bullet fan with x components -16 to 16 at tick 0, then
                  // a four-bullet fan between those at tick 10, where the entry ends. The outer
                  // bullets start up to 5 pixels higher.
                  if(tick == 0){
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1] - 5, -16, 30, 999);
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1] - 3, -8, 30, 999);
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1] - 1, 0, 30, 999);
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1] - 3, 8, 30, 999);
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1] - 5, 16, 30, 999);
                     
                  }
                  if(tick == 10){
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1] - 4, -12, 30, 999);
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1] - 2, -4, 30, 999);
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1] - 2, 4, 30, 999);
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1] - 4, 12, 30, 999);
                     if(entryIndex == info.length - 1){
                        finished = true;
                     }
                  }
                  break;
               case 1:
                  // Command 1 fires three shots at tick 0 and three wider ones at tick 15, mixing
                  // bullet types 0 and 2. It ends at tick 15.
                  if(tick == 0){
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], -8, 15, 999);
                     GameCanvas.addEnemyBulletFor(this.game, 0, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], 0, 18, 999);
                     
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], 8, 15, 999);
                  }
                  if(tick == 15){
                     GameCanvas.addEnemyBulletFor(this.game, 0, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], -30, 20, 999);
                     
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], 0, 23, 999);

                     GameCanvas.addEnemyBulletFor(this.game, 0, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], 30, 20, 999);


                     if(entryIndex == info.length - 1){
                        finished = true;
                     }
                  }
                  break;
               case 2:
                  // Command 2 runs ticks 0 to 5. A negative side sweeps x from 40 down to 5 and a
                  // positive side from -40 up to -5. Side 0 fires a mirrored pair from ±7 to ±42.
                  // The y component rises from 30 to 45, and the command ends at tick 5.
                  if(tick >= 0 && tick <= 5){
                     waveIndex = tick;
                     if(attackSlots[slot][2] < 0){
                        GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], 40 - waveIndex * 7, 30 + waveIndex * 3, 999);

                     }
                     else if(attackSlots[slot][2] > 0){
                        GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], -40 + waveIndex * 7, 30 + waveIndex * 3, 999);
                     }
                     else {
                        GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], 7 + waveIndex * 7, 30 + waveIndex * 3, 999);
                        GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], -7 + waveIndex * -7, 30 + waveIndex * 3, 999);
                     }
                     
                     if(tick == 5){
                        if(entryIndex == info.length - 1){
                           finished = true;
                        }
                     }
                  }
                  break;
               case 3:
                  // Command 3 fires on every fifth tick. It reads both wave tables at (tick / 5)
                  // modulo their length and scales the entries by 5. A positive side reads the
                  // tables backwards.
                  if(tick % 5 == 0){
                     waveIndex = (tick / 5) % GameCanvas.getWaveTableA(this.game).length;
                     if(attackSlots[slot][2] < 0){
                        GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], (GameCanvas.getWaveTableA(this.game)[waveIndex] * 5), (GameCanvas.getWaveTableB(this.game)[waveIndex] * 5), 999);

                     }
                     else if(attackSlots[slot][2] > 0){
                        GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], (GameCanvas.getWaveTableA(this.game)[GameCanvas.getWaveTableA(this.game).length - 1 - waveIndex] * 5), (GameCanvas.getWaveTableB(this.game)[GameCanvas.getWaveTableB(this.game).length - 1 - waveIndex] * 5), 999);

                     }
                     else {
                        // Side 0 shifts the index forward by 10 and then reads backwards, so at
                        // tick 0 it uses entry length - 11.
                        waveIndex = ((tick + 10 * 5) / 5) % GameCanvas.getWaveTableA(this.game).length;
                        GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], (GameCanvas.getWaveTableA(this.game)[GameCanvas.getWaveTableA(this.game).length - 1 - waveIndex] * 5), (GameCanvas.getWaveTableB(this.game)[GameCanvas.getWaveTableB(this.game).length - 1 - waveIndex] * 5), 999);
                     }
                     
                     // The entry ends on the tick where tick / 5 reaches the table length. That
                     // tick's index wraps to 0, giving one extra shot beyond a full pass.
                     if(tick / 5 >= GameCanvas.getWaveTableA(this.game).length){
                        if(entryIndex == info.length - 1){
                           finished = true;
                        }
                     }
                  }
                  break;
               case 4:
                  // Command 4 fires one straight shot every 10 ticks, with an x jitter of -2 to 2
                  // from nextInt() % 3. That makes six shots over ticks 0 to 50, and it ends at
                  // 50.
                  if(tick % 10 == 0){
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0] + (GameCanvas.getRandom(this.game).nextInt() % 3), this.centerY + this.attackSlots[slot][1], 0, 30, 999);
                     if(tick == 50){
                        if(entryIndex == info.length - 1){
                           finished = true;
                        }
                     }
                  }
                  break;
               case 5:
                  // Command 5 fires three shots spread 10 pixels apart at tick 0, then two at ±5
                  // pixels at tick 10, where it ends.
                  if(tick == 0){
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], 0, 30, 999);
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0] - 10, this.centerY + this.attackSlots[slot][1], -10, 30, 999);
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0] + 10, this.centerY + this.attackSlots[slot][1], 10, 30, 999);
                
                     
                  }
                  if(tick == 10){
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0] - 5, this.centerY + this.attackSlots[slot][1], -10, 30, 999);
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0] + 5, this.centerY + this.attackSlots[slot][1], 10, 30, 999);
                     if(entryIndex == info.length - 1){
                        finished = true;
                     }
                  }
                  break;
               case 6:
                  // Command 6 fires a mirrored pair of type-0 bullets on each tick from 0 to 16,
                  // reading table entries 16 to 32 scaled by 2. The tables therefore need at least
                  // 33 entries.
                  if(tick >= 0 && tick <= 16){
                     
                     
                     GameCanvas.addEnemyBulletFor(this.game, 0, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], GameCanvas.getWaveTableA(this.game)[tick + 16] * 2, (GameCanvas.getWaveTableB(this.game)[tick + 16] * 2), 999);
                     GameCanvas.addEnemyBulletFor(this.game, 0, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], -GameCanvas.getWaveTableA(this.game)[tick + 16] * 2, (GameCanvas.getWaveTableB(this.game)[tick + 16] * 2), 999);
                     
                     if(tick  == 16){
                        if(entryIndex == info.length - 1){
                           finished = true;
                        }
                     }
                  }
                  break;
               case 7:
                  // Command 7 fires at ticks 0, 6, ..., 30. Each volley is six type-0 bullets from
                  // table entries 18, 20, ..., 28, doubled, and the command ends at 30.
                  if(tick % 6 == 0 && tick <= 30){
                     for (int i = 2; i <= 12; i += 2) {
                        GameCanvas.addEnemyBulletFor(this.game, 0, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], (GameCanvas.getWaveTableA(this.game)[i + 16] * 2), (GameCanvas.getWaveTableB(this.game)[i + 16] * 2), 999);
                     }
                     
                     if(tick  == 30){
                        if(entryIndex == info.length - 1){
                           finished = true;
                        }
                     }
                  }
                  break;
               case 8:
                  // Command 8 walks the whole wave table, firing one mirrored pair per tick scaled
                  // by 4, and ends on the last index.
                  if(tick >= 0 && tick < GameCanvas.getWaveTableA(this.game).length){
                     
                     GameCanvas.addEnemyBulletFor(this.game, 0, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], GameCanvas.getWaveTableA(this.game)[tick] * 4, (GameCanvas.getWaveTableB(this.game)[tick] * 4), 999);
                     GameCanvas.addEnemyBulletFor(this.game, 0, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], -GameCanvas.getWaveTableA(this.game)[tick] * 4, (GameCanvas.getWaveTableB(this.game)[tick] * 4), 999);
                     
                     if(tick  == GameCanvas.getWaveTableA(this.game).length - 1){
                        if(entryIndex == info.length - 1){
                           finished = true;
                        }
                     }
                  }
                  break;
               case 9:
                  if(tick >= 0 && tick < 40){
                     // Command 9 fires three-bullet fans for ticks 0 to 39, with tick % 9 picking
                     // the fan. Values 0, 4 and 8 are centred; 1 and 3 lean to negative x and 2
                     // further; 5 and 7 lean positive and 6 further. It ends at tick 39.
                     switch(tick % 9){
                     case 0:
                     case 4:
                     case 8:
                        GameCanvas.addEnemyBulletFor(this.game, 0, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], -20, 45, 999);
                        GameCanvas.addEnemyBulletFor(this.game, 0, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], 0, 50, 999);
                        GameCanvas.addEnemyBulletFor(this.game, 0, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], 20, 45, 999);
                        break;
                     case 1:
                     case 3:
                        GameCanvas.addEnemyBulletFor(this.game, 0, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], -40, 40, 999);
                        GameCanvas.addEnemyBulletFor(this.game, 0, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], -20, 45, 999);
                        GameCanvas.addEnemyBulletFor(this.game, 0, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], 0, 50, 999);
                        break;
                     case 2:
                        GameCanvas.addEnemyBulletFor(this.game, 0, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], -60, 35, 999);
                        GameCanvas.addEnemyBulletFor(this.game, 0, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], -40, 40, 999);
                        GameCanvas.addEnemyBulletFor(this.game, 0, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], -20, 45, 999);
                        break;
                     case 5:
                     case 7:
                        GameCanvas.addEnemyBulletFor(this.game, 0, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], 40, 40, 999);
                        GameCanvas.addEnemyBulletFor(this.game, 0, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], 20, 45, 999);
                        GameCanvas.addEnemyBulletFor(this.game, 0, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], 0, 50, 999);
                        break;
                     case 6:
                        GameCanvas.addEnemyBulletFor(this.game, 0, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], 60, 35, 999);
                        GameCanvas.addEnemyBulletFor(this.game, 0, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], 40, 40, 999);
                        GameCanvas.addEnemyBulletFor(this.game, 0, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], 20, 45, 999);

                        break;
                     default:
                        break;
                     }

                     if(tick  == 39){
                        if(entryIndex == info.length - 1){
                           finished = true;
                        }
                     }
                  }
                  break;
               case 10:
                  // Command 10 fires nine bullets from table entries 16, 18, ..., 32, tripled with
                  // x negated, at ticks 0, 20, 40 and 60. It ends at 60.
                  if(tick % 20 == 0 && tick <= 60){
                     for (int i = 0; i < 9; i++) {
                        GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], -(GameCanvas.getWaveTableA(this.game)[i * 2 + 16] * 3), (GameCanvas.getWaveTableB(this.game)[i * 2 + 16] * 3), 999);
                     }
                     
                     if(tick  == 60){
                        if(entryIndex == info.length - 1){
                           finished = true;
                        }
                     }
                  }
                  break;
               case 11:
                  // Command 11 fires eight bullets per tick in six-tick bursts starting at ticks
                  // 0, 10, 20 and 30. Four bullets hold one component at ±40 and step the other by
                  // 7. Four step away from the diagonals by 5. Each burst turns the opposite way
                  // to the one before.
                  if(tick >= 0 && tick < 6){
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], tick * 7, -40, 999);
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], -tick * 7, 40, 999);
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], 40, tick * 7, 999);
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], -40, -tick * 7, 999);
                     
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], 40 + tick * 5, -40 + tick * 5, 999);
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], 40 - tick * 5, 40 + tick * 5, 999);
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], -40 + tick * 5, -40 - tick * 5, 999);
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], -40 - tick * 5, 40 - tick * 5, 999);
                  }else if(tick >= 10 && tick < 16){
                     waveIndex = tick - 10;
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], -waveIndex * 7, -40, 999);
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], waveIndex * 7, 40, 999);
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], -40, waveIndex * 7, 999);
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], 40, -waveIndex * 7, 999);
                     
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], -40 - waveIndex * 5, -40 + waveIndex * 5, 999);
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], -40 + waveIndex * 5, 40 + waveIndex * 5, 999);
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], 40 - waveIndex * 5, -40 - waveIndex * 5, 999);
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], 40 + waveIndex * 5, 40 - waveIndex * 5, 999);
                  }else if(tick >= 20 && tick < 26){
                     waveIndex = tick - 20;
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], waveIndex * 7, -40, 999);
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], -waveIndex * 7, 40, 999);
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], 40, waveIndex * 7, 999);
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], -40, -waveIndex * 7, 999);
                     
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], 40 + waveIndex * 5, -40 + waveIndex * 5, 999);
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], 40 - waveIndex * 5, 40 + waveIndex * 5, 999);
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], -40 + waveIndex * 5, -40 - waveIndex * 5, 999);
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], -40 - waveIndex * 5, 40 - waveIndex * 5, 999);
                  }else if(tick >= 30 && GameCanvas.getCurrentBoss(this.game).attackTimer < 36){
                     waveIndex = tick - 30;
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], -waveIndex * 7, -40, 999);
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], waveIndex * 7, 40, 999);
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], -40, waveIndex * 7, 999);
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], 40, -waveIndex * 7, 999);
                     
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], -40 - waveIndex * 5, -40 + waveIndex * 5, 999);
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], -40 + waveIndex * 5, 40 + waveIndex * 5, 999);
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], 40 - waveIndex * 5, -40 - waveIndex * 5, 999);
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], 40 + waveIndex * 5, 40 - waveIndex * 5, 999);
                     
                     if(tick  == 30 + 5){
                        if(entryIndex == info.length - 1){
                           finished = true;
                        }
                     }
                  }
                  break;
               case 12:
                  // Command 12 fires one bullet per tick from entries 16, 18, ..., 30 with x
                  // negated for ticks 0 to 7. For ticks 10 to 17 it fires the same entries without
                  // negation, and it ends at 17.
                  if(tick >= 0 && tick <= 7){
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], -(GameCanvas.getWaveTableA(this.game)[tick * 2 + 16] * 3), (GameCanvas.getWaveTableB(this.game)[tick * 2 + 16] * 3), 999);
                  }else if(tick >= 10 && tick <= 17){
                     GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], (GameCanvas.getWaveTableA(this.game)[(tick - 10) * 2 + 16] * 3), (GameCanvas.getWaveTableB(this.game)[(tick - 10) * 2 + 16] * 3), 999);

                     if(tick  == 17){
                        if(entryIndex == info.length - 1){
                           finished = true;
                        }
                     }
                  }
                  break;
               case 13:
                  if(tick >= 0 && tick < 30){
                     // Command 13 fires three random type-0 bullets on each even tick from 0 to
                     // 28, which is 15 volleys, and ends at tick 29. nextInt() % 16 lies in -15 to
                     // 15, so Math.abs keeps the index in range.
                     if(tick % 2 == 0){
                        // random direction from table entries 16..31
                        waveIndex = Math.abs(GameCanvas.getRandom(this.game).nextInt() % 16) + 16;
                        GameCanvas.addEnemyBulletFor(this.game, 0, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], (GameCanvas.getWaveTableA(this.game)[waveIndex] * 3), (GameCanvas.getWaveTableB(this.game)[waveIndex] * 3), 999);
                        waveIndex = Math.abs(GameCanvas.getRandom(this.game).nextInt() % 16) + 16;
                        GameCanvas.addEnemyBulletFor(this.game, 0, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], (GameCanvas.getWaveTableA(this.game)[waveIndex] * 3), (GameCanvas.getWaveTableB(this.game)[waveIndex] * 3), 999);
                        waveIndex = Math.abs(GameCanvas.getRandom(this.game).nextInt() % 16) + 16;
                        GameCanvas.addEnemyBulletFor(this.game, 0, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], (GameCanvas.getWaveTableA(this.game)[waveIndex] * 3), (GameCanvas.getWaveTableB(this.game)[waveIndex] * 3), 999);
                     }

                     if(tick  == 29){
                        if(entryIndex == info.length - 1){
                           finished = true;
                        }
                     }
                  }
                  break;
               case 14:
                  // Command 14 fires five type-3 shots ten ticks apart. The first is aimed at the
                  // hero with speed 10, then come four fixed diagonals: (-8, 30), (8, -30), (8,
                  // 30) and (-8, -30). It ends at tick 40.
                  if(tick == 0){
                     // aim the first shot at the hero
                     GameCanvas.setAimVector(this.game, GameCanvas.aimAt(this.centerX, this.centerY, this.game.heroSprite.x, this.game.heroSprite.y, 10));
                     
                     GameCanvas.addEnemyBulletFor(this.game, 3, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], GameCanvas.getAimVector(this.game)[0], GameCanvas.getAimVector(this.game)[1], 999);
                  
                  }else if(tick == 10){
                     GameCanvas.addEnemyBulletFor(this.game, 3, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], -8, 30, 999);
                  }else if(tick == 20){
                     GameCanvas.addEnemyBulletFor(this.game, 3, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], 8, -30, 999);
                  }else if(tick == 30){
                     GameCanvas.addEnemyBulletFor(this.game, 3, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], 8, 30, 999);
                  }else if(tick == 40){
                     GameCanvas.addEnemyBulletFor(this.game, 3, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], -8, -30, 999);
                     if(entryIndex == info.length - 1){
                           finished = true;
                        }
                  }
                  break;
               case 15:
                  // Command 15 works like command 4 but uses type-0 bullets and a y component of
                  // 60: six jittered shots at ticks 0 to 50, ending at 50.
                  if(tick % 10 == 0){
                     GameCanvas.addEnemyBulletFor(this.game, 0, this.centerX + this.attackSlots[slot][0] + (GameCanvas.getRandom(this.game).nextInt() % 3), this.centerY + this.attackSlots[slot][1], 0, 60, 999);
                     if(tick == 50){
                        if(entryIndex == info.length - 1){
                           finished = true;
                        }
                     }
                  }
                  break;
               case 16: // shoot towards the hero's side
                  if(tick % 30 == 0){
                     // The x component comes from the hero's x, not from the gap to the hero. With
                     // the hero at x = 120, the shot gets -12 or 12, plus a y component of 60.
                     if(this.centerX + this.attackSlots[slot][0] > this.game.heroSprite.x){
                        GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], -this.game.heroSprite.x / 10, 60, 999);
                     }else {
                        GameCanvas.addEnemyBulletFor(this.game, 2, this.centerX + this.attackSlots[slot][0], this.centerY + this.attackSlots[slot][1], this.game.heroSprite.x / 10, 60, 999);
                     }
                  }
                  // This end test sits outside the tick check, so a command 16 entry fires once at
                  // tick 0 and ends on that same tick.
                  if(entryIndex == info.length - 1){
                     finished = true;
                  }
                  break;
               case 99:
                  if(this.stage == 2 && slot == 7){
                     if(tick == 0){
                        GameCanvas.addEnemyBulletFor(this.game, 4, this.centerX, this.centerY + this.attackSlots[slot][1] + 84 + this.dropOffset[0], 0, 30, 999); 
                     }
                     if(tick >= 16){
                        this.dropOffset[0] += 3;
                        if(tick < 26){
                           this.swayOffset[0] += 3;
                        }else if(tick < 36){
                           this.swayOffset[0] -= 3;
                        }
                     }
                     if(tick == 35 && entryIndex == info.length - 1){
                        this.swayOffset[0] = this.dropOffset[0] = 0;
                        finished = true;
                     }
                  }else {
                     return true;
                  }
                  break;
               default:
                  break;
               }
            }
         }
      }
      
      return finished;
   }
   
   /**
    * Counts only while both active and started. Each damage point removes one health and adds 50
    * score, so a hit of 10 scores 500.
    */
   private void takeDamage(int dmg){
      if(this.active && this.started){
         this.health -= dmg;
         GameCanvas.addScoreFor(this.game, dmg * 50);
      }
   }
   
   /**
    * Static entry points that forward to the private per-tick methods: updateState drives movement
    * and the start check, and tickAttackOf drives the script.
    */
   public static void tickStateOf(BossController boss) {
      boss.updateState();
   }
   
   public static void tickAttackOf(BossController boss) {
      boss.updateAttack();
   }
   
   public static void renderFlash(BossController boss, Graphics g) {
      boss.drawFlash(g);
   }
   
   public static void renderAnimation(BossController boss, Graphics g) {
      boss.updateAnimation();
   }
   
   /**
    * Returns true once, on the final destruction frame, and false on every call before and after
    * it.
    */
   public static boolean renderDestruction(BossController boss, Graphics g) {
      return boss.playDestruction(g);
   }

   public static void hit(BossController boss, int damage) {
      boss.takeDamage(damage);
   }
   
}
