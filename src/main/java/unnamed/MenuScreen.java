/*
 * Draws and drives a set of menu screens on one canvas, chosen by a numbered state: a loading
 * screen, the main menu carousel, two scrolling text pages, a settings list, an exit screen, a
 * sound on/off choice and a volume bar. Each handleKeyPress call takes the current key code (0
 * clears the key latch), advances the frame and background-scroll counters, applies the key to the
 * current state, and then steps the panel slide animation. renderFrame paints the current state
 * from those same fields. It repaints the offscreen panel only while the panel is fully open, and
 * clips the panel to the current slide width. Layout sizes come from the constructor's resolution
 * table, and the font comes from selectFont.
 */
package unnamed;

import unnamed.Main.BaseCanvas;
import unnamed.Main.GameMID;
import unnamed.Main.GameUtil;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * States used here: 1 main menu, 2 and 3 text pages, 4 settings list, 5 exit screen, 6 sound
 * choice, 7 volume, 101 loading; choosing menu entry 0 sets state 103 and hands control to
 * navigator.
 */
public final class MenuScreen extends BaseCanvas {

   /**
    * loading1 and loading2 exist only during state 101; both are set to null once the menu assets
    * are loaded.
    */
   private Image loading1;
   private Image loading2;
   private Image mainMenu;
   private Image menuFrame;
   /**
    * Holds five frames stacked vertically, one per main-menu entry; renderFrame picks one by
    * clipping to a fifth of the height and shifting the image up.
    */
   private Image menuStrip;
   private Image settingBlock;
   private Image leftSoftKey;
   private Image rightSoftKey;
   /**
    * Drawn as two halves that ride the panel's left and right edges; when the panel is closed, the
    * halves meet at the panel centre.
    */
   private Image erectMast;
   /**
    * Four title frames stacked vertically; state 2 shows frame 1, state 3 frame 2, state 5 frame
    * 3, and states 4, 6 and 7 frame 0.
    */
   private Image upMenuStrip;
   /**
    * Its height is divided by 7 to get one item's height and its width by 2 to get an item's
    * width, matching the 7 passed to GameUtil.drawMenuItem.
    */
   private Image imageStrip;
   private Image arrowhead;
   private Image exitIcon;
   /**
    * Two frames stacked vertically; the volume bar shows the lower frame for lit segments and the
    * upper frame for unlit ones.
    */
   private Image volumeIcon;
   /**
    * Two arrows side by side; the left arrow is the left half and the right arrow is the right
    * half, each shown through a half-width clip.
    */
   private Image arrowheadSmall;
   private Image downCote;
   /**
    * Set on the first left or right key in state 1, and at that moment frameCount is reset to 0.
    */
   private boolean navigated;
   /**
    * Main-menu entry, 0 to 4, wrapping at both ends; it also selects which menuStrip frame is
    * shown.
    */
   private byte selectedIndex;
   /**
    * Latch that blocks further key handling until a call arrives with key code 0, so a held key
    * acts only once.
    */
   private boolean keyHandled;
   /**
    * Frame indices into imageStrip for each list screen; rowSet 0 (two entries) is shown in state
    * 4, and rowSet 2 (three entries) in states 6 and 7.
    */
   public static byte[][] menuRows = {{4, 0}, {3, 4, 5, 6}, {4, 1, 2}};

   /**
    * Created once at panel size at the end of loading; its pixels persist between frames, so while
    * the slide runs the panel shows whatever was last painted into it.
    */
   private Image offscreen;
   private Graphics offscreenGraphics;
   private int panelWidth;
   private int panelHeight;
   /**
    * Request flag read at the end of handleKeyPress; it starts an open (when slideForward is
    * false) or a close-and-reopen (when the panel is open), then clears itself.
    */
   private boolean transitionPending;
   /**
    * slideForward moves slideOffset toward 0 (opening); slideBack without slideForward moves it
    * toward slideTarget (closing).
    */
   private boolean slideForward;
   private boolean slideBack;
   /**
    * Offset at which the panel is closed: half the panel width minus a quarter of the mast width,
    * so the two mast halves meet in the middle.
    */
   private int slideTarget;
   /**
    * Grows by 2 each step, so the slide accelerates; it is reset to 0 whenever a slide starts or
    * ends.
    */
   private int slideSpeed;
   /**
    * Inset of the panel's clip from each side; 0 shows the full panel width and slideTarget shows
    * only a mast-width sliver.
    */
   private int slideOffset;
   /**
    * Filled by renderFrame in states 2 and 3; handleKeyPress reads its length for paging, so a
    * render in that state must run before paging keys are pressed.
    */
   private String[] wrappedLines;

   /**
    * Text shown in state 2; it is wrapped again on every frame to the panel width less both text
    * insets.
    */
   private String copyrightText =
           "Copyright, 2009\nBluefin Pixel Works\n www.studio.example\nAll rights reserved.\n"
                   + "The game is a Lumo Handheld collection. Silence is a character of the Lumo Label.\n www.lumo.example\n"
                   + "\n*Silence*\nSilence, the emotional girl that is silently expressive in her own ways. \n";
   /**
    * Text shown in state 3, wrapped the same way as the state 2 text.
    */
   private String keyHelpText =
           "Each key represent each Dotz on the board.\nKey 1 – right first Dotz at the first line.\n"
                   + "Key 2 – middle Dotz at the first line.\nKey 3 – Dotz on the left at the first line.\n"
                   + "Key 4 – right first Dotz at the second line.\nKey 5 – middle Dotz at the second line.\n"
                   + "Key 6 – Dotz on the left at the second line.\nKey 7 – right first Dotz at the third line.\n"
                   + "Key 8 – middle Dotz at the third line.\nKey 9 – Dotz on the left at the third line.\n"
                   + "Key * – right first Dotz at the forth line.\nKey 0 – middle Dotz at the forth line.\n"
                   + "Key # – Dotz on the left at the forth line.\n";

   /**
    * The layout fields below are set only for the four resolutions the constructor recognises; any
    * other canvas size leaves all of them at 0.
    */
   private int bottomMargin;
   private int titleOffsetY;
   private int mastOffsetY;
   private int listOffsetY;
   private int itemSpacing;
   private int textInsetX;
   private int textInsetY;
   /**
    * bgOffsetX and bgOffsetY are bumped on every handleKeyPress call and wrapped by
    * drawTiledBackground, which scrolls the background left and down.
    */
   private int bgOffsetX;
   private int bgOffsetY;
   /**
    * Meaning depends on the state: the first visible text line in states 2 and 3, the highlighted
    * list row (0 or 1) in states 4 and 6, and unused for selection in state 7.
    */
   private int cursor;
   /**
    * Index into menuRows for the list screens; entering the sound or volume screens sets it to 2,
    * and returning to the settings list sets it to 0.
    */
   private int rowSet;


    /**
     * Picks panel size, margins, offsets and spacing from a fixed table keyed by exact canvas
     * size; 240x320 and 240x299 share the same values.
     */
    public MenuScreen(final GameUtil gameUtil) {
      super(gameUtil);
      // Canvas sizes are matched exactly, so a near miss such as 240x300 falls through every
      // branch.
      if (canvasWidth == 240 && canvasHeight == 320) {

         this.panelWidth = 200;
         this.panelHeight = 160;
         this.bottomMargin = 13;
         this.titleOffsetY = 15;
         this.mastOffsetY = 40;
         this.listOffsetY = 40;
         this.itemSpacing = 25;
         this.textInsetX = 18;
         this.textInsetY = 5;
      } else if (canvasWidth == 240 && canvasHeight == 299) {

         this.panelWidth = 200;
         this.panelHeight = 160;
         this.bottomMargin = 13;
         this.titleOffsetY = 15;
         this.mastOffsetY = 40;
         this.listOffsetY = 40;
         this.itemSpacing = 25;
         this.textInsetX = 18;
         this.textInsetY = 5;
      } else if (canvasWidth == 176 && canvasHeight == 208) {

         this.panelWidth = 150;
         this.panelHeight = 110;
         this.bottomMargin = 8;
         this.titleOffsetY = 15;
         this.mastOffsetY = 40;
         this.listOffsetY = 30;
         this.itemSpacing = 20;
         this.textInsetX = 18;
         this.textInsetY = 5;
      } else if (canvasWidth == 128 && canvasHeight == 160) {

         this.panelWidth = 110;
         this.panelHeight = 80;
         this.bottomMargin = 10;
         this.titleOffsetY = 15;
         this.mastOffsetY = 25;
         this.listOffsetY = 18;
         this.itemSpacing = 20;
         this.textInsetX = 18;
         this.textInsetY = 5;
      }
   }

   /**
    * The first part handles keys for the current state, with most handled keys setting keyHandled.
    * The second part runs every call, with or without a key, so that the slide animation keeps
    * moving while the key latch is set.
    */
   public final void handleKeyPress(final int keyCode) {
      this.keyCode = keyCode;
      ++frameCount;
      ++bgOffsetX;
      ++bgOffsetY;
      // input is ignored after a handled key until the key is released
      if (this.keyCode == 0) {
         keyHandled = false;
      }

      // Everything up to the slide code is skipped while the latch is set.
      if (!keyHandled) {

          switch (getState()) {
              case 1:
                  switch (this.keyCode) {
                      // -4 or keypad 6 (54) moves right; 4 wraps to 0, so the five entries form a
                      // ring.
                      case -4: case 54:
                          if (!navigated) {
                              frameCount = 0;
                              navigated = true;
                          }

                          ++selectedIndex;
                          // selectedIndex is a byte, but it stays within 0 to 4 because of these
                          // wrap checks.
                          if (selectedIndex > 4) {
                              selectedIndex = 0;
                          }

                          keyHandled = true;
                          break;
                      // -3 or keypad 4 (52) moves left; 0 wraps to 4.
                      case -3: case 52:
                          if (!navigated) {
                              frameCount = 0;
                              navigated = true;
                          }

                          --selectedIndex;
                          if (selectedIndex < 0) {
                              selectedIndex = 4;
                          }

                          keyHandled = true;
                          break;
                      // -5 or keypad 5 (53) confirms the highlighted entry; each entry sets the
                      // next state and the slide flags that pick its entrance.
                      case -5: case 53:
                          keyHandled = true;
                          switch (selectedIndex) {
                              case 0:
                                  setState(103);
                                  navigator.goTo(9);
                                  break;
                              // The settings list opens with the full slide: transitionPending
                              // with slideForward false starts it from the closed offset.
                              case 1:
                                  setState(4);
                                  transitionPending = true;
                                  cursor = 0;
                                  slideForward = false;
                                  break;
                              // The text pages set slideForward without transitionPending, so no
                              // new open starts; slideOffset is only driven on toward 0 from its
                              // current value.
                              case 2:
                                  setState(2);
                                  cursor = 0;
                                  transitionPending = false;
                                  slideForward = true;
                                  break;
                              case 3:
                                  setState(3);
                                  cursor = 0;
                                  transitionPending = false;
                                  slideForward = true;
                                  break;
                              // The exit screen opens with the same full slide as the settings
                              // list.
                              case 4:
                                  transitionPending = true;
                                  slideForward = false;
                                  setState(5);
                          }
                      default:
                          break;
                  }
                  break;
              case 2:
                  // -7 returns to the main menu without setting keyHandled.
                  if (this.keyCode == -7) {
                      setState(1);
                  }

                  // Up scrolls one page back, where a page is panelHeight / (font height + 5). For
                  // example, 160 / (15 + 5) = 8 lines. The result is clamped at 0.
                  if (this.keyCode == 50 || this.keyCode == -1) {
                      if (cursor != 0) {
                          cursor -= panelHeight / (font.getHeight() + 5);
                      }

                      if (cursor < 0) {
                          cursor = 0;
                      }

                      keyHandled = true;
                  }

                  if (this.keyCode == 56 || this.keyCode == -2) {
                      // Down advances a page only while cursor is below lines minus a page. For
                      // example, with 20 lines and a page of 8, cursor goes 0, 8, 16 and stops,
                      // because 16 is not below 12.
                      if (cursor < wrappedLines.length - panelHeight / (font.getHeight() + 5)) {
                          cursor += panelHeight / (font.getHeight() + 5);
                      }

                      keyHandled = true;
                  }
                  break;
              case 3:
                  if (this.keyCode == -7) {
                      setState(1);
                  }

                  // Paging rules are the same as in state 2, applied to the wrapped key-help text.
                  if (this.keyCode == 50 || this.keyCode == -1) {
                      if (cursor != 0) {
                          cursor -= panelHeight / (font.getHeight() + 5);
                      }

                      if (cursor < 0) {
                          cursor = 0;
                      }

                      keyHandled = true;
                  }

                  if (this.keyCode == 56 || this.keyCode == -2) {
                      if (cursor < wrappedLines.length - panelHeight / (font.getHeight() + 5)) {
                          cursor += panelHeight / (font.getHeight() + 5);
                      }

                      keyHandled = true;
                  }
                  break;
              case 4:
                  // This switch reads the keyCode parameter, which equals this.keyCode after the
                  // first line of the method.
                  switch(keyCode) {
                      case -7:
                          setState(1);
                          keyHandled = true;
                          break;
                      // Two rows only: cursor is kept between 0 and 1.
                      case -1: case 50:
                          if (cursor > 0) {
                              --cursor;
                          }

                          keyHandled = true;
                          break;
                      case -2: case 56:
                          if (cursor < 1) {
                              ++cursor;
                          }

                          keyHandled = true;
                          break;
                      // Row 0 opens the sound choice with its cursor preset to match
                      // GameUtil.soundEnabled (1 when on, 0 when off); row 1 opens the volume
                      // screen. Both use rowSet 2 and restart the slide.
                      case -6: case -5: case 53:
                          if (cursor == 0) {
                              transitionPending = true;
                              rowSet = 2;
                              if (GameUtil.soundEnabled) {
                                  cursor = 1;
                              } else {
                                  cursor = 0;
                              }

                              setState(6);
                          } else if (cursor == 1) {
                              transitionPending = true;
                              cursor = 0;
                              rowSet = 2;
                              setState(7);
                          }

                          keyHandled = true;
                          break;
                  }
                  break;
              case 5:
                  // -6 ends the MIDlet through destroyApp(true); -7 goes back to the main menu.
                  // Neither sets keyHandled.
                  if (this.keyCode == -6) {
                      GameMID.midlet.destroyApp(true);
                  }

                  if (this.keyCode == -7) {
                      setState(1);
                  }
                  break;
              case 6:
                  switch(keyCode) {
                      // Back returns to the settings list with rowSet 0 and cursor 0, and requests
                      // a close-and-reopen slide.
                      case -7:
                          cursor = 0;
                          rowSet = 0;
                          transitionPending = true;
                          setState(4);
                          keyHandled = true;
                          break;
                      case -1: case 50:
                          if (cursor > 0) {
                              --cursor;
                          }

                          keyHandled = true;
                          break;
                      case -2: case 56:
                          if (cursor < 1) {
                              ++cursor;
                          }

                          keyHandled = true;
                          break;
                      // Confirming row 0 clears GameUtil.soundEnabled and row 1 sets it; either
                      // way the screen goes back to the settings list with cursor and rowSet
                      // reset.
                      case -5: case -6: case 53:
                          if (cursor == 0) {
                              GameUtil.soundEnabled = false;
                          } else {
                              GameUtil.soundEnabled = true;
                              cursor = 0;
                          }

                          rowSet = 0;
                          cursor = 0;
                          transitionPending = true;
                          setState(4);
                          keyHandled = true;
                  }
                  break;
              case 7:
                  switch(keyCode) {
                      case -7:
                          transitionPending = true;
                          rowSet = 0;
                          setState(4);
                          keyHandled = true;
                          break;
                      case -3: case 52:
                          // Each press changes volumeLevel by 10, clamped to 0..120; for example,
                          // 115 + 10 becomes 120 and 5 - 10 becomes 0.
                          GameUtil.volumeLevel -= 10;
                          if (GameUtil.volumeLevel < 0) {
                              GameUtil.volumeLevel = 0;
                          }
                          keyHandled = true;
                          break;
                      case -4: case 54:
                          GameUtil.volumeLevel += 10;
                          if (GameUtil.volumeLevel > 120) {
                              GameUtil.volumeLevel = 120;
                          }
                          keyHandled = true;
                          break;
                      // Confirm and back both return to the settings list; the volume has already
                      // been applied by the left and right keys.
                      case -6: case -5:
                          transitionPending = true;
                          rowSet = 0;
                          setState(4);
                          keyHandled = true;
                  }
          }
      }

      // panel slide animation: opens towards slideOffset 0, closes towards slideTarget
      if (transitionPending) {
         // Recomputed on each request because it depends on the loaded mast image; with a 200-wide
         // panel and a 40-wide mast it is 100 - 10 = 90.
         slideTarget = panelWidth / 2 - erectMast.getWidth() / 4;
         boolean completed = true;
         // If the panel was not sliding forward, this is a fresh open: jump to the closed offset
         // and mark it as not finished, so the close branch below does not also fire.
         if (!slideForward) {
            slideForward = true;
            slideOffset = slideTarget;
            completed = false;
         }

         // If the panel was open and no close was under way, switch to closing; the close branch
         // later sets slideForward again, so the panel reopens after it shuts.
         if (slideForward && !slideBack && completed) {
            slideForward = false;
            slideBack = true;
         }

         slideSpeed = 0;
         transitionPending = false;
      }

      // Opening step, run once per call. From 90 with speed starting at 0, the offsets go 90, 88,
      // 84, 78, 70, 60, 48, 34, 18, 0.
      if (slideForward) {
         slideOffset -= slideSpeed;
         slideSpeed += 2;
         if (slideOffset <= 0) {
            slideOffset = 0;
            slideSpeed = 0;
            // A reopen after a close ends here: clearing slideBack lets renderFrame repaint the
            // offscreen panel with the new state's content.
            if (slideBack && slideForward) {
               slideBack = false;
            }
         }
      } else if (slideBack) {
         // Closing step; it accelerates in the same way until it reaches slideTarget.
         slideOffset += slideSpeed;
         slideSpeed += 2;
         if (slideOffset >= slideTarget) {
            slideOffset = slideTarget;
            slideSpeed = 0;
            // On reaching the closed offset, both flags are set, so the next call starts reopening
            // toward 0.
            slideBack = true;
            slideForward = true;
         }
      }

   }

   /**
    * Fills the area with a tile grid shifted by the shared scroll offsets; the offsets wrap at one
    * tile size, so the pattern loops without gaps.
    */
   private void drawTiledBackground(final Graphics graphics, final Image tile, final int areaWidth, final int areaHeight) {
      // Two extra columns and rows cover the partial tiles that appear once the grid is shifted by
      // up to one tile.
      final int columns = areaWidth / tile.getWidth() + 2;
      final int rows = areaHeight / tile.getHeight() + 2;
      if (bgOffsetX >= tile.getWidth()) {
         bgOffsetX = 0;
      }

      if (bgOffsetY >= tile.getHeight()) {
         bgOffsetY = 0;
      }

      for (int col = 0; col < columns; ++col) {
         // Rows start at -2 because the vertical offset pushes the grid down, which would
         // otherwise leave an empty strip at the top.
         for (int row = -2; row < rows; ++row) {
            graphics.drawImage(tile, col * tile.getWidth() - bgOffsetX,
                    row * tile.getHeight() + bgOffsetY, 0);
         }
      }

   }

   /**
    * Paints the current state into graphics. States 2 to 7 share the same frame: background,
    * bottom and title images, the clipped offscreen panel and the mast halves. Only the panel's
    * content differs between them.
    */
   public final void renderFrame() {
      switch (getState()) {
         case 1:
            this.drawTiledBackground(graphics, settingBlock, canvasWidth, canvasHeight);
            graphics.drawImage(mainMenu, 0, 0, 0);
            final int frameHeight = menuFrame.getHeight();
            // The menu frame sits bottomMargin above the canvas bottom, and the entry strip is
            // placed two thirds of the way down it.
            final int frameY = canvasHeight - frameHeight - bottomMargin;
            final int stripY = frameY + (frameHeight / 3 << 1);
            final int stripTileW = menuStrip.getWidth();
            final int stripTileH = menuStrip.getHeight() / 5;
            final int stripLeft = canvasWidth / 2 - stripTileW / 2;
            graphics.setClip(stripLeft, stripY, stripTileW, stripTileH);
            // The clip is one strip frame high, so shifting the image up by selectedIndex frames
            // shows just that entry.
            graphics.drawImage(menuStrip, stripLeft, stripY - selectedIndex * stripTileH, 0);
            // The left arrow sits 5 px left of the strip, and its clip keeps only the left half of
            // the arrow image.
            final int leftArrowX = canvasWidth / 2 - stripTileW / 2 - 5 - arrowheadSmall.getWidth() / 2;
            final int arrowY = stripY + stripTileH / 2 - arrowheadSmall.getHeight() / 2;
            graphics.setClip(leftArrowX, arrowY, arrowheadSmall.getWidth() / 2, arrowheadSmall.getHeight());
            graphics.drawImage(arrowheadSmall, leftArrowX, arrowY, 0);
            final int rightArrowX = canvasWidth / 2 + stripTileW / 2 + 5;
            graphics.setClip(rightArrowX, arrowY, arrowheadSmall.getWidth() / 2, arrowheadSmall.getHeight());
            // The right clip starts 5 px right of the strip; drawing the image half a width
            // further left puts its right half inside the clip.
            graphics.drawImage(arrowheadSmall, rightArrowX - arrowheadSmall.getWidth() / 2, arrowY, 0);
            return;
         case 2:
            this.drawTiledBackground(graphics, settingBlock, canvasWidth, canvasHeight);
            int coteW = downCote.getWidth();
            int coteH = downCote.getHeight();
            graphics.setClip(canvasWidth / 2 - coteW / 2, canvasHeight - coteH, coteW, coteH);
            graphics.drawImage(downCote, canvasWidth / 2 - coteW / 2, canvasHeight - coteH, 0);
            coteW = upMenuStrip.getWidth();
            coteH = upMenuStrip.getHeight() / 4;
            graphics.setClip(canvasWidth / 2 - coteW / 2, this.titleOffsetY, coteW, coteH);
            graphics.drawImage(upMenuStrip, canvasWidth / 2 - coteW / 2, this.titleOffsetY - coteH, 0);
            final int panelX = canvasWidth / 2 - panelWidth / 2;
            final int panelY = canvasHeight / 2 - panelHeight / 2;
            // Wrapping runs on every frame, so wrappedLines always reflects the current font and
            // panel width.
            wrappedLines = GameUtil.wrapText(this.copyrightText, this.font, panelWidth - (this.textInsetX << 1), " ");
            // The panel content is repainted only when fully open and not in a close-and-reopen
            // cycle; otherwise the last painted content is reused.
            if (!slideBack && slideForward) {
               offscreenGraphics.setColor(0xFFFEFFC5);
               offscreenGraphics.setClip(0, 0, panelWidth, panelHeight);
               offscreenGraphics.fillRect(0, 0, panelWidth, panelHeight);
               offscreenGraphics.setColor(0xFF000000);
               int textX = this.textInsetX;
               int textY = this.textInsetY;
               int lineBound = panelHeight / (font.getHeight() + 5) + cursor > wrappedLines.length ?
                       wrappedLines.length : panelHeight / (font.getHeight() + 5) + cursor;
               for (int i = cursor; i < lineBound; ++i) {
                  offscreenGraphics.drawString(wrappedLines[i], textX, textY, 0);
                  textY += font.getHeight() + 5;
               }
            }

            // The clip shrinks equally from both sides by slideOffset, so the panel appears to
            // open from its centre.
            graphics.setClip(panelX + slideOffset, panelY, panelWidth - (slideOffset << 1), panelHeight);
            graphics.drawImage(offscreen, panelX, panelY, 0);
            GameUtil.resetClip(graphics);
            final int arrowX = canvasWidth / 2 - 7;
            int arrowYTop = panelY - 8 - 2;
            // The up arrow appears only when earlier lines exist, and the down arrow uses the same
            // limit as the down key, so an arrow is drawn only when that key would scroll.
            if (cursor > 0) {
               GameUtil.drawArrow(graphics, arrowX, arrowYTop, 14, 8, 0xFFEF6177, 2);
            }

            arrowYTop = panelY + panelHeight + 2;
            if (cursor < wrappedLines.length - panelHeight / (font.getHeight() + 5)) {
               GameUtil.drawArrow(graphics, arrowX, arrowYTop, 14, 8, 0xFFEF6177, 3);
            }

            // Each mast half straddles a panel edge by a quarter of the mast width. At slideOffset
            // equal to slideTarget, the left clip ends and the right clip begins at the panel
            // centre, forming the whole mast.
            int barLeft = panelX - erectMast.getWidth() / 4;
            int barRight = panelX + panelWidth - erectMast.getWidth() / 4;
            int barYPos = panelY + this.mastOffsetY;
            int barHalf = erectMast.getWidth() / 2;
            int barHalfH = erectMast.getHeight();
            graphics.setClip(barLeft + slideOffset, barYPos, barHalf, barHalfH);
            graphics.drawImage(erectMast, barLeft + slideOffset, barYPos, 0);
            graphics.setClip(barRight - slideOffset, barYPos, barHalf, barHalfH);
            // The image is drawn half a mast width left of the right clip, so only its right half
            // shows.
            graphics.drawImage(erectMast, barRight - slideOffset - barHalf, barYPos, 0);
            GameUtil.drawSoftKeys(graphics, GameUtil.softKeyBar, leftSoftKey, rightSoftKey, -1, 0);
            return;
         case 3:
            // Same layout as state 2, but with the key-help text and title frame 2.
            this.drawTiledBackground(graphics, settingBlock, canvasWidth, canvasHeight);
            coteW = downCote.getWidth();
            coteH = downCote.getHeight();
            graphics.setClip(canvasWidth / 2 - coteW / 2, canvasHeight - coteH, coteW, coteH);
            graphics.drawImage(downCote, canvasWidth / 2 - coteW / 2, canvasHeight - coteH, 0);
            coteW = upMenuStrip.getWidth();
            coteH = upMenuStrip.getHeight() / 4;
            graphics.setClip(canvasWidth / 2 - coteW / 2, this.titleOffsetY, coteW, coteH);
            graphics.drawImage(upMenuStrip, canvasWidth / 2 - coteW / 2, this.titleOffsetY - coteH * 2, 0);
            final int panelX2 = canvasWidth / 2 - panelWidth / 2;
            final int panelY2 = canvasHeight / 2 - panelHeight / 2;
            wrappedLines = GameUtil.wrapText(keyHelpText, font, panelWidth - (textInsetX << 1), " ");
            if (!slideBack && slideForward) {
               offscreenGraphics.setColor(0xFFFEFFC5);
               offscreenGraphics.setClip(0, 0, panelWidth, panelHeight);
               offscreenGraphics.fillRect(0, 0, panelWidth, panelHeight);
               offscreenGraphics.setColor(0xFF000000);
               int textX = this.textInsetX;
               int textY = this.textInsetY;
               int lineBound = panelHeight / (font.getHeight() + 5) + cursor > wrappedLines.length ?
                     wrappedLines.length : panelHeight / (font.getHeight() + 5) + cursor;

               for (int i = cursor; i < lineBound; ++i) {
                  offscreenGraphics.drawString(wrappedLines[i], textX, textY, 0);
                  textY += font.getHeight() + 5;
               }
            }

            graphics.setClip(panelX2 + slideOffset, panelY2, panelWidth - (slideOffset << 1), panelHeight);
            graphics.drawImage(offscreen, panelX2, panelY2, 0);
            GameUtil.resetClip(graphics);
            final int arrowX2 = canvasWidth / 2 - 7;
            int arrowYTop2 = panelY2 - 8 - 2;
            if (cursor > 0) {
               GameUtil.drawArrow(graphics, arrowX2, arrowYTop2, 14, 8, 0xFFEF6177, 2);
            }

            arrowYTop2 = panelY2 + panelHeight + 2;
            if (cursor < wrappedLines.length - panelHeight / (font.getHeight() + 5)) {
               GameUtil.drawArrow(graphics, arrowX2, arrowYTop2, 14, 8, 0xFFEF6177, 3);
            }

            int barLeft2 = panelX2 - erectMast.getWidth() / 4;
            int barRight2 = panelX2 + panelWidth - erectMast.getWidth() / 4;
            int barYPos2 = panelY2 + this.mastOffsetY;
            int barHalf2 = erectMast.getWidth() / 2;
            int barHalfH2 = erectMast.getHeight();
            graphics.setClip(barLeft2 + slideOffset, barYPos2, barHalf2, barHalfH2);
            graphics.drawImage(erectMast, barLeft2 + slideOffset, barYPos2, 0);
            graphics.setClip(barRight2 - slideOffset, barYPos2, barHalf2, barHalfH2);
            graphics.drawImage(erectMast, barRight2 - slideOffset - barHalf2, barYPos2, 0);
            GameUtil.drawSoftKeys(graphics, GameUtil.softKeyBar, leftSoftKey, rightSoftKey, -1, 0);
            return;
         case 4:
            // Settings list: the rows from menuRows[rowSet] are drawn into the offscreen panel,
            // starting listOffsetY below its top.
            this.drawTiledBackground(graphics, settingBlock, canvasWidth, canvasHeight);
            coteW = downCote.getWidth();
            coteH = downCote.getHeight();
            graphics.setClip(canvasWidth / 2 - coteW / 2, canvasHeight - coteH, coteW, coteH);
            graphics.drawImage(downCote, canvasWidth / 2 - coteW / 2, canvasHeight - coteH, 0);
            coteW = upMenuStrip.getWidth();
            coteH = upMenuStrip.getHeight() / 4;
            graphics.setClip(canvasWidth / 2 - coteW / 2, this.titleOffsetY, coteW, coteH);
            graphics.drawImage(upMenuStrip, canvasWidth / 2 - coteW / 2, this.titleOffsetY, 0);
            final int panelX3 = canvasWidth / 2 - panelWidth / 2;
            final int panelY3 = canvasHeight / 2 - panelHeight / 2;
            if (!slideBack && slideForward) {
               offscreenGraphics.setColor(0xFFFEFFC5);
               offscreenGraphics.setClip(0, 0, panelWidth, panelHeight);
               offscreenGraphics.fillRect(0, 0, panelWidth, panelHeight);
               final int itemWidth = imageStrip.getWidth() / 2;
               final int itemHeight = imageStrip.getHeight() / 7;
               final int itemX = panelWidth / 2 - itemWidth / 2;
               int itemY = 0 + listOffsetY;

               for (int i = 0; i < menuRows[rowSet].length; ++i) {
                  boolean highlighted = false;
                  if (cursor == i) {
                     highlighted = true;
                  }

                  // The frame index comes from menuRows, and the highlighted flag marks the cursor
                  // row.
                  GameUtil.drawMenuItem(offscreenGraphics, imageStrip, itemX, itemY, 7, menuRows[rowSet][i], highlighted);
                  if (cursor == i) {
                     int aw = arrowhead.getWidth() / 2;
                     int ah = arrowhead.getHeight();
                     // The arrows are placed 5 px outside the item on each side, and each is
                     // clipped to one half of the arrowhead image.
                     int lx = itemX - aw - 5;
                     int ty = itemY + itemHeight / 2 - arrowhead.getHeight() / 2;
                     offscreenGraphics.setClip(lx, ty, aw, ah);
                     offscreenGraphics.drawImage(arrowhead, lx, ty, 0);
                     lx = itemX + itemWidth + 5;
                     ty = itemY + itemHeight / 2 - arrowhead.getHeight() / 2;
                     offscreenGraphics.setClip(lx, ty, aw, ah);
                     offscreenGraphics.drawImage(arrowhead, lx - aw, ty, 0);
                  }

                  // Rows step by item height plus itemSpacing, so the spacing comes from the
                  // constructor table.
                  itemY += itemHeight + itemSpacing;
               }
            }

            graphics.setClip(panelX3 + slideOffset, panelY3, panelWidth - (slideOffset << 1), panelHeight);
            graphics.drawImage(offscreen, panelX3, panelY3, 0);
            GameUtil.resetClip(graphics);
            final int barLeft4 = panelX3 - erectMast.getWidth() / 4;
            final int barRight4 = panelX3 + panelWidth - erectMast.getWidth() / 4;
            int barY = panelY3 + this.mastOffsetY;
            int barHalf3 = erectMast.getWidth() / 2;
            int barHalfH3 = erectMast.getHeight();
            graphics.setClip(barLeft4 + slideOffset, barY, barHalf3, barHalfH3);
            graphics.drawImage(erectMast, barLeft4 + slideOffset, barY, 0);
            graphics.setClip(barRight4 - slideOffset, barY, barHalf3, barHalfH3);
            graphics.drawImage(erectMast, barRight4 - slideOffset - barHalf3, barY, 0);
            GameUtil.drawSoftKeys(graphics, GameUtil.softKeyBar, leftSoftKey, rightSoftKey, -1, 0);
            GameUtil.drawSoftKeys(graphics, GameUtil.softKeyBar, leftSoftKey, rightSoftKey, 0, 0);
            return;
         case 5:
            // Exit screen: only the exit image, centred in the panel; confirming or leaving is
            // handled by handleKeyPress.
            this.drawTiledBackground(graphics, settingBlock, canvasWidth, canvasHeight);
            coteW = downCote.getWidth();
            coteH = downCote.getHeight();
            graphics.setClip(canvasWidth / 2 - coteW / 2, canvasHeight - coteH, coteW, coteH);
            graphics.drawImage(downCote, canvasWidth / 2 - coteW / 2, canvasHeight - coteH, 0);
            coteW = upMenuStrip.getWidth();
            coteH = upMenuStrip.getHeight() / 4;
            graphics.setClip(canvasWidth / 2 - coteW / 2, this.titleOffsetY, coteW, coteH);
            graphics.drawImage(upMenuStrip, canvasWidth / 2 - coteW / 2, this.titleOffsetY - coteH * 3, 0);
            final int panelX4 = canvasWidth / 2 - panelWidth / 2;
            final int panelY4 = canvasHeight / 2 - panelHeight / 2;
            if (!slideBack && slideForward) {
               offscreenGraphics.setColor(0xFFFEFFC5);
               offscreenGraphics.setClip(0, 0, panelWidth, panelHeight);
               offscreenGraphics.fillRect(0, 0, panelWidth, panelHeight);
               final int exitX = panelWidth / 2 - exitIcon.getWidth() / 2;
               final int exitY = panelHeight / 2 - exitIcon.getHeight() / 2;
               offscreenGraphics.drawImage(exitIcon, exitX, exitY, 0);
            }

            graphics.setClip(panelX4 + slideOffset, panelY4, panelWidth - (slideOffset << 1), panelHeight);
            graphics.drawImage(offscreen, panelX4, panelY4, 0);
            GameUtil.resetClip(graphics);
            final int barLeft5 = panelX4 - erectMast.getWidth() / 4;
            final int barRight5 = panelX4 + panelWidth - erectMast.getWidth() / 4;
            final int barYPos5 = panelY4 + this.mastOffsetY;
            final int barHalf5 = erectMast.getWidth() / 2;
            final int barHalfH5 = erectMast.getHeight();
            graphics.setClip(barLeft5 + slideOffset, barYPos5, barHalf5, barHalfH5);
            graphics.drawImage(erectMast, barLeft5 + slideOffset, barYPos5, 0);
            graphics.setClip(barRight5 - slideOffset, barYPos5, barHalf5, barHalfH5);
            graphics.drawImage(erectMast, barRight5 - slideOffset - barHalf5, barYPos5, 0);
            GameUtil.drawSoftKeys(graphics, GameUtil.softKeyBar, leftSoftKey, rightSoftKey, 0, 0);
            break;
         case 6:
            this.drawTiledBackground(graphics, settingBlock, canvasWidth, canvasHeight);
            coteW = downCote.getWidth();
            coteH = downCote.getHeight();
            graphics.setClip(canvasWidth / 2 - coteW / 2, canvasHeight - coteH, coteW, coteH);
            graphics.drawImage(downCote, canvasWidth / 2 - coteW / 2, canvasHeight - coteH, 0);
            coteW = upMenuStrip.getWidth();
            coteH = upMenuStrip.getHeight() / 4;
            graphics.setClip(canvasWidth / 2 - coteW / 2, this.titleOffsetY, coteW, coteH);
            graphics.drawImage(upMenuStrip, canvasWidth / 2 - coteW / 2, this.titleOffsetY, 0);
            final int panelX6 = canvasWidth / 2 - panelWidth / 2;
            final int panelY6 = canvasHeight / 2 - panelHeight / 2;
            if (!slideBack && slideForward) {
               offscreenGraphics.setColor(0xFFFEFFC5);
               offscreenGraphics.setClip(0, 0, panelWidth, panelHeight);
               offscreenGraphics.fillRect(0, 0, panelWidth, panelHeight);
               final int itemWidth2 = imageStrip.getWidth() / 2;
               final int itemHeight2 = imageStrip.getHeight() / 7;
               final int itemX2 = panelWidth / 2 - itemWidth2 / 2;
               // The list starts at two fifths of listOffsetY; for example, 40 / 5 * 2 = 16 px.
               int itemY2 = 0 + (this.listOffsetY / 5 << 1);

               for (int i = 0; i < menuRows[rowSet].length; ++i) {
                  boolean highlighted = false;
                  // The highlight goes to row cursor+1, so row 0 is never highlighted and cursors
                  // 0 and 1 map to rows 1 and 2.
                  if (cursor + 1 == i) {
                     highlighted = true;
                  }

                  GameUtil.drawMenuItem(offscreenGraphics, imageStrip, itemX2, itemY2, 7,
                          menuRows[rowSet][i], highlighted);
                  if (cursor == i) {
                     int aw = arrowhead.getWidth() / 2;
                     int ah = arrowhead.getHeight();
                     int lx = itemX2 - aw - 5;
                     // The arrows are computed for row cursor but moved down by one item height
                     // plus 20 px. This lines them up with the highlighted row cursor+1 when
                     // itemSpacing is 20.
                     int ty = itemY2 + itemHeight2 / 2 - arrowhead.getHeight() / 2 + itemHeight2 + 20;
                     offscreenGraphics.setClip(lx, ty, aw, ah);
                     offscreenGraphics.drawImage(arrowhead, lx, ty, 0);
                     lx = itemX2 + itemWidth2 + 5;
                     offscreenGraphics.setClip(lx, ty, aw, ah);
                     offscreenGraphics.drawImage(arrowhead, lx - aw, ty, 0);
                  }

                  itemY2 += itemHeight2 + itemSpacing;
               }
            }

            graphics.setClip(panelX6 + slideOffset, panelY6, panelWidth - (slideOffset << 1), panelHeight);
            graphics.drawImage(offscreen, panelX6, panelY6, 0);
            GameUtil.resetClip(graphics);
            final int barLeft6 = panelX6 - erectMast.getWidth() / 4;
            final int barRight6 = panelX6 + panelWidth - erectMast.getWidth() / 4;
            final int barY6 = panelY6 + this.mastOffsetY;
            final int barHalf6 = erectMast.getWidth() / 2;
            final int barHalfH6 = erectMast.getHeight();
            graphics.setClip(barLeft6 + slideOffset, barY6, barHalf6, barHalfH6);
            graphics.drawImage(erectMast, barLeft6 + slideOffset, barY6, 0);
            graphics.setClip(barRight6 - slideOffset, barY6, barHalf6, barHalfH6);
            graphics.drawImage(erectMast, barRight6 - slideOffset - barHalf6, barY6, 0);
            GameUtil.drawSoftKeys(graphics, GameUtil.softKeyBar, leftSoftKey, rightSoftKey, -1, 0);
            GameUtil.drawSoftKeys(graphics, GameUtil.softKeyBar, leftSoftKey, rightSoftKey, 0, 0);
            return;
         case 7:
            // Volume screen: a heading item followed by a six-segment bar, with arrows on both
            // sides.
            this.drawTiledBackground(graphics, settingBlock, canvasWidth, canvasHeight);
            coteW = downCote.getWidth();
            coteH = downCote.getHeight();
            graphics.setClip(canvasWidth / 2 - coteW / 2, canvasHeight - coteH, coteW, coteH);
            graphics.drawImage(downCote, canvasWidth / 2 - coteW / 2, canvasHeight - coteH, 0);
            coteW = upMenuStrip.getWidth();
            coteH = upMenuStrip.getHeight() / 4;
            graphics.setClip(canvasWidth / 2 - coteW / 2, this.titleOffsetY, coteW, coteH);
            graphics.drawImage(upMenuStrip, canvasWidth / 2 - coteW / 2, this.titleOffsetY, 0);
            final int panelX7 = canvasWidth / 2 - panelWidth / 2;
            final int panelY7 = canvasHeight / 2 - panelHeight / 2;
            if (!slideBack && slideForward) {
               offscreenGraphics.setColor(0xFFFEFFC5);
               offscreenGraphics.setClip(0, 0, panelWidth, panelHeight);
               offscreenGraphics.fillRect(0, 0, panelWidth, panelHeight);
               final int itemWidth3 = imageStrip.getWidth() / 2;
               final int itemX3 = panelWidth / 2 - itemWidth3 / 2;
               final int itemY3 = 0 + (this.listOffsetY / 5 << 1);
               GameUtil.drawMenuItem(offscreenGraphics, imageStrip, itemX3, itemY3, 7, 0, false);
               final int volW = volumeIcon.getWidth();
               final int volH = volumeIcon.getHeight() / 2;
               int volX = panelWidth / 2 - volW * 6 / 2;
               // The bar sits a tenth of the canvas height plus one item height below the heading.
               int volY = itemY3 + (this.canvasHeight / 10 + imageStrip.getHeight() / 7);
               int volSegmentX = volX;
               // Each segment stands for 20 volume units. For example, 70 / 20 = 3 lit segments,
               // and 120 lights all 6.
               final int bars = GameUtil.volumeLevel / 20;

               for (int i = 0; i < 6; ++i) {
                  if (i < bars) {
                     offscreenGraphics.setClip(volX, volY, volW, volH);
                     // Shifting the image up by one frame shows its lower frame in the clip for a
                     // lit segment.
                     offscreenGraphics.drawImage(volumeIcon, volX, volY - volH, 0);
                  } else {
                     offscreenGraphics.setClip(volX, volY, volW, volH);
                     offscreenGraphics.drawImage(volumeIcon, volX, volY, 0);
                  }

                  volX += volW;
               }

               final int smallArrowW = arrowheadSmall.getWidth() / 2;
               final int smallArrowH = arrowheadSmall.getHeight();
               final int smallArrowY = volY + (volumeIcon.getHeight() / 4 - smallArrowH / 2);
               // volSegmentX keeps the bar's left end; after the loop, volX is its right end, so
               // the arrows sit 2 px outside the bar.
               int leftArrowXPos = volSegmentX - (smallArrowW + 2);
               int rightArrowXPos = volX + 2;
               offscreenGraphics.setClip(leftArrowXPos, smallArrowY, smallArrowW, smallArrowH);
               offscreenGraphics.drawImage(arrowheadSmall, leftArrowXPos, smallArrowY, 0);
               offscreenGraphics.setClip(rightArrowXPos, smallArrowY, smallArrowW, smallArrowH);
               offscreenGraphics.drawImage(arrowheadSmall, rightArrowXPos - smallArrowW, smallArrowY, 0);
            }

            graphics.setClip(panelX7 + slideOffset, panelY7, panelWidth - (slideOffset << 1), panelHeight);
            graphics.drawImage(offscreen, panelX7, panelY7, 0);
            GameUtil.resetClip(graphics);
            final int barLeft7 = panelX7 - erectMast.getWidth() / 4;
            final int barRight7 = panelX7 + panelWidth - erectMast.getWidth() / 4;
            final int barY7 = panelY7 + this.mastOffsetY;
            final int barHalf7 = erectMast.getWidth() / 2;
            final int barHalfH7 = erectMast.getHeight();
            graphics.setClip(barLeft7 + slideOffset, barY7, barHalf7, barHalfH7);
            graphics.drawImage(erectMast, barLeft7 + slideOffset, barY7, 0);
            graphics.setClip(barRight7 - slideOffset, barY7, barHalf7, barHalfH7);
            graphics.drawImage(erectMast, barRight7 - slideOffset - barHalf7, barY7, 0);
            GameUtil.drawSoftKeys(graphics, GameUtil.softKeyBar, leftSoftKey, rightSoftKey, -1, 0);
            GameUtil.drawSoftKeys(graphics, GameUtil.softKeyBar, leftSoftKey, rightSoftKey, 0, 0);
            return;
         case 101:
            // Loading: the spinner and background images are requested on every frame here; once
            // frameCount passes 50, the menu assets are loaded and the state moves on.
            loading1 = GameUtil.loadImage(loading1, "/loading1.png");
            loading2 = GameUtil.loadImage(loading2, "/loading2.png");
            settingBlock = GameUtil.loadImage(settingBlock, "/MenuRes/SettingBlock.png");
            this.drawTiledBackground(graphics, settingBlock, canvasWidth, canvasHeight);
            // The spinner is drawn only if loading2 is present, although its frames come from
            // loading1.
            if (loading2 != null) {
               int animWidth = loading1.getWidth() / 3;
               int animHeight = loading1.getHeight();
               int animX = canvasWidth / 2 - animWidth / 2;
               int animY = canvasHeight / 2 - animHeight / 2;
               graphics.setClip(animX, animY, animWidth, animHeight);
               // loading1 holds three frames side by side, and frameCount % 30 cycles through
               // them: 0 to 9 shows frame 0, 10 to 19 frame 1, and 20 to 29 frame 2.
               if (frameCount % 30 < 10) {
                  graphics.drawImage(loading1, animX, animY, 0);
               }

               if (frameCount % 30 >= 10 && frameCount % 30 < 20) {
                  graphics.drawImage(loading1, animX - animWidth, animY, 0);
               }

               if (frameCount % 30 >= 20) {
                  graphics.drawImage(loading1, animX - animWidth * 2, animY, 0);
               }

               // frameCount is advanced by handleKeyPress, so this screen lasts about 51 of those
               // calls.
               if (frameCount > 50) {
                  loading1 = null;
                  loading2 = null;
                  // Menu assets are loaded only once, using mainMenu as the marker for whether
                  // they have been loaded.
                  if (mainMenu == null) {
                     mainMenu = GameUtil.loadImage(mainMenu, "/MenuRes/MainMenu.png");
                     menuFrame = GameUtil.loadImage(menuFrame, "/MenuRes/MenuFrame.png");
                     menuStrip = GameUtil.loadImage(menuStrip, "/MenuRes/MenuStr.png");
                     leftSoftKey = GameUtil.loadImage(leftSoftKey, "/MenuRes/LeftSoftIm.png");
                     rightSoftKey = GameUtil.loadImage(rightSoftKey, "/MenuRes/RightSoftIm.png");
                     erectMast = GameUtil.loadImage(erectMast, "/GameRes/ErectMast.png");
                     upMenuStrip = GameUtil.loadImage(upMenuStrip, "/MenuRes/UpMenuStr.png");
                     imageStrip = GameUtil.loadImage(imageStrip, "/GameRes/ImageStr2.png");
                     arrowhead = GameUtil.loadImage(arrowhead, "/GameRes/Arrowhead.png");
                     exitIcon = GameUtil.loadImage(exitIcon, "/MenuRes/Exit.png");
                     volumeIcon = GameUtil.loadImage(volumeIcon, "/MenuRes/VolumeIm.png");
                     arrowheadSmall = GameUtil.loadImage(arrowheadSmall, "/MenuRes/Arrowhead_Small.png");
                     downCote = GameUtil.loadImage(downCote, "/downCote.png");
                  }

                  // The offscreen panel uses the panel size from the constructor table and is
                  // created only once.
                  if (offscreen == null) {
                     offscreen = Image.createImage(panelWidth, panelHeight);
                     offscreenGraphics = offscreen.getGraphics();
                  }

                  // The switch falls through to the default return after this, so the main menu
                  // first appears on the next frame.
                  this.setState(1);
               }
            }
         default:
            return;
      }

   }

   /**
    * Picks one of three fonts from GameUtil by exact screen size and sets it on graphics. The
    * choice also fixes the text page size used in states 2 and 3.
    */
   public final void selectFont(final int width, final int height) {
      if (width == 240 && height == 320) {
         font = GameUtil.fontLarge;
      } else if (width == 240 && height == 299) {
         font = GameUtil.fontMedium;
      } else if (width == 176 && height == 208) {
         font = GameUtil.fontLarge;
      } else if ((width != 120 || height != 160)
              && (width != 128 || height != 128)) {
         // This branch covers sizes other than 120x160 and 128x128; of those, only 480x742 gets
         // the medium font, and every other size, including 128x160, gets the small one.
         if (width == 480 && height == 742) {
            font = GameUtil.fontMedium;
         } else {
            font = GameUtil.fontSmall;
         }
      } else {
         font = GameUtil.fontSmall;
      }

       // graphics must already exist, since the font is applied to it right away.
       graphics.setFont(font);
   }
}
