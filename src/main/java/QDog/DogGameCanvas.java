/*
 * Runs a full-screen canvas with several menu screens, chosen by the static screenMode: an
 * animated title menu, two network menus, a scrolling dog info sheet, a local-best screen, a mail
 * box, a dog picker and a gem inventory. enterMode sets the layout for a mode, resets subState and
 * selectedItem, and may start a worker thread whose job is picked by taskType and dispatched in
 * run. keyPressed and paint both switch on screenMode and then on subState, so a key press changes
 * the state and the following repaint draws it. Stored data is read and written through numbered
 * HighScoreStore slots, and network requests go through QDogMIDlet.openResource. Most exits call
 * releaseResources, which clears the static instance so that the next getInstance call builds a
 * fresh canvas.
 */
package QDog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DogGameCanvas extends Canvas implements Runnable {
   /**
    * Static, so the title animation loop in run can see it; leaving mode 0 ends that loop.
    */
   public static int screenMode;
   /**
    * Left edge of the current text column; some modes offset the arrow and labels from it.
    */
   private int textX;
   /**
    * Top of the first text row; mode 3 also uses it as the scroll offset changed by scrollText.
    */
   private int textY;
   /**
    * Which of the three title stars draws its alternate sprite; cycles 0, 1, 2.
    */
   private int animFrame;
   private Thread worker;
   /**
    * Must be set before a worker thread starts: 0 title animation, 1 download flash, 2 and 3 sync
    * flash, 4 mail download, 5 mail delete.
    */
   private int taskType = 0;
   public static String version = "4.3.7";
   private int lineHeight;
   /**
    * True while a result flash is pending; modes 1 and 2 ignore every key while it is set, and
    * both flash methods clear it.
    */
   private boolean busy = false;
   /**
    * Number of mails still listed; queueing a mail for deletion in the manage list lowers it by
    * one.
    */
   private int mailCount = 0;
   /**
    * Parallel to mailDetails and mailHeaders and indexed by list position; each has one spare slot
    * past mailCount.
    */
   private StringBuffer[] mailContents;
   private StringBuffer[] mailDetails;
   private StringBuffer[] mailHeaders;
   /**
    * Number of header values queued in savedMails, in the order they were queued.
    */
   private int savedCount;
   private StringBuffer[] savedMails;
   /**
    * In the gem popup, false highlights the first option (use one gem) and true the second (open a
    * PetForm with the gem).
    */
   private boolean confirmMode;
   /**
    * Counts of the four gem kinds, read from slots 19 to 22; useGoods writes a count back to slot
    * 19 plus its index.
    */
   private int[] gemCounts = new int[4];
   private int localBestScore;
   private int[] dogStats;
   private int[] skillLevels;
   private int[] skillExp;
   private int[] maxStats;
   private String userId;
   private String password;
   private String dogName;
   private int dogSex;
   private int dogId;
   /**
    * Top-left corners of the three 9 by 9 star sprites on the title screen.
    */
   private int[][] menuPositions = new int[][]{{33, 20}, {13, 30}, {108, 130}};
   /**
    * Static list of DogRecord entries shown by mode 7; releaseResources sets it to null.
    */
   static Vector dogList;
   /**
    * How many dogs mode 7 lists, at most 5; the entry at this index is the create-new entry.
    */
   private int dogListCount = 0;
   Image menuBackground;
   Image postScreenImage;
   Image skillImage;
   Image starsImage;
   Image babyImage;
   Image gameStartImage;
   Image postImage;
   Image basementImage;
   /**
    * Shared canvas returned by getInstance; cleared by releaseResources.
    */
   public static Displayable instance;
   /**
    * X position of the gem popup, set to 130 when mode 10 starts.
    */
   public int actionX;
   /**
    * Cursor row; its range depends on the mode and subState, for example 0 to 5 on the title menu.
    */
   private int selectedItem;
   /**
    * State within the current mode; its meaning differs per mode, for example 2 is the inbox list
    * in mode 6.
    */
   private int subState;

   /**
    * All loads share one try, so an image that fails leaves it and every image after it null.
    */
   private void loadImages() {
      try {
         this.menuBackground = Image.createImage("/images/ui/menubk.png");
         this.postScreenImage = Image.createImage("/images/ui/postscreen.png");
         this.skillImage = Image.createImage("/images/ui/skill.png");
         this.starsImage = Image.createImage("/images/ui/stars.png");
         this.babyImage = Image.createImage("/images/ui/baby.png");
         this.gameStartImage = Image.createImage("/images/ui/gamestart.png");
         this.postImage = Image.createImage("/images/ui/post.png");
         this.basementImage = Image.createImage("/images/ui/basement.png");
      } catch (Exception ignored) {
      }

   }

   /**
    * Drops the images, mail data and account text so they can be collected, and nulls the static
    * instance so getInstance will construct and reload everything next time.
    */
   private void releaseResources() {
      instance = null;
      this.menuBackground = null;
      this.postScreenImage = null;
      this.skillImage = null;
      this.starsImage = null;
      this.babyImage = null;
      this.gameStartImage = null;
      this.postImage = null;
      this.basementImage = null;
      this.worker = null;
      this.mailContents = null;
      this.mailDetails = null;
      this.mailHeaders = null;
      this.savedMails = null;
      this.userId = null;
      this.password = null;
      this.dogName = null;
      // With dogList null, mode 7 lists only the create-new entry until the list is set again.
      dogList = null;
   }

   /**
    * Images are loaded before enterMode because mode 0 starts a thread that begins repainting at
    * once.
    */
   public DogGameCanvas(int mode) {
      this.setFullScreenMode(true);
      this.loadImages();
      this.enterMode(mode);
   }

   /**
    * The mode argument is used only when no canvas exists; an existing one keeps whatever mode it
    * is in.
    */
   public static Displayable getInstance(int mode) {
      if (instance == null) {
         instance = new DogGameCanvas(mode);
      }

      return instance;
   }

   /**
    * True only when slots 17 and 18 both hold non-null, non-empty text; for example a stored user
    * id with an empty password gives false.
    */
   public static boolean hasAccount() {
      String userIdText = HighScoreStore.getName(17);
      String passwordText = HighScoreStore.getName(18);
      if (userIdText != null && passwordText != null) {
         return userIdText.length() > 0 && passwordText.length() > 0;
      } else {
         return false;
      }
   }

   /**
    * Runs on the worker thread; the job is whatever taskType held when the thread was started.
    */
   public final void run() {
      switch(this.taskType) {
      case 0:
         // Repaints every 500 ms while the title screen is up; once enterMode switches to another
         // mode the loop ends and falls through to the break.
         while(screenMode == 0) {
            this.repaint();

            try {
               Thread.sleep(500L);
            } catch (InterruptedException ignored) {
            }

            // Cycles 0, 1, 2, 0, so each star takes its turn as the highlighted one.
            this.animFrame = (this.animFrame + 1) % 3;
         }
      default:
         break;
      case 1:
         // Both flash methods show subState 3 for two seconds and then go back to subState 0.
         this.flashDownloadResult();
         break;
      case 2:
      case 3:
         this.flashSyncResult();
         break;
      case 4:
         this.downloadMail();
         break;
      case 5:
         this.deleteMail();
      }

   }

   /**
    * Downloads the inbox and shows the mail menu. A refusal or no connection shows the connection
    * error for 2 seconds, then the sync menu.
    */
   private void downloadMail() {
      // Stays null when opening or reading throws, which is how a failed connection reaches the
      // error branch below.
      Vector rows = null;
      InputStream stream = null;
      try {
         // The request text is fields joined by '|' and ended by '$': two codes, the user id from
         // slot 17 and the password from slot 18.
         stream = QDogMIDlet.openResource("param=" + PetForm.transformText("3|16|" + HighScoreStore.getName(17) + "|" + HighScoreStore.getName(18) + "$"));
         rows = PetForm.readRows(stream);
      } catch (Exception ignored) {
      } finally {
         closeQuietly(stream);
      }

      // A non-null but empty result is not an error: mailCount becomes 0 and the mail menu later
      // shows the no-mail message.
      if (rows == null) {
         this.subState = 4;
         this.repaint();
         sleepMillis(2000);
         this.enterMode(2);
         this.repaint();
         return;
      }

      // Each row is id, sender, text. The arrays keep one spare slot, since the manage list's
      // shifting reads index mailCount.
      this.mailCount = rows.size();
      this.mailHeaders = new StringBuffer[this.mailCount + 1];
      this.mailContents = new StringBuffer[this.mailCount + 1];
      this.mailDetails = new StringBuffer[this.mailCount + 1];
      this.savedMails = new StringBuffer[this.mailCount + 1];
      this.savedCount = 0;
      // Column 0 becomes the header (later queued as the id to delete), column 1 the list text and
      // column 2 the full text shown in an Alert.
      for(int index = 0; index < this.mailCount; ++index) {
         String[] fields = (String[])rows.elementAt(index);
         this.mailHeaders[index] = new StringBuffer(fields[0]);
         this.mailContents[index] = new StringBuffer(fields[1]);
         this.mailDetails[index] = new StringBuffer(fields[2]);
      }

      // Shows the three-item mail menu that activateMailMenu handles.
      this.subState = 1;
      this.repaint();
   }

   // Sends the ids queued in the manage list for deletion: subState 7 on success, else 8.
   private void deleteMail() {
      // Joins the queued ids with commas; ids 12 and 15 queued in that order give "12,15".
      StringBuffer ids = new StringBuffer();
      for(int index = 0; index < this.savedCount; ++index) {
         // The empty separator before the first id keeps the joined text from starting with a
         // comma.
         ids.append(index > 0 ? "," : "").append(this.savedMails[index]);
      }

      boolean done = false;
      InputStream stream = null;
      try {
         // Same layout as the download request, with the joined ids added as one more field before
         // the '$'.
         stream = QDogMIDlet.openResource("param=" + PetForm.transformText("4|17|" + HighScoreStore.getName(17) + "|" + HighScoreStore.getName(18) + "|" + ids + "$"));
         done = DogCareCanvas.readConfirm(stream);
      } catch (Exception ignored) {
      } finally {
         closeQuietly(stream);
      }

      // Only a confirmed delete empties the queue; on failure the queued ids are kept.
      if (done) {
         this.savedCount = 0;
      }
      this.subState = done ? 7 : 8;
      this.repaint();
   }

   /**
    * Closes a stream when there is one and swallows the IOException; callers use it in finally
    * blocks after a failed open too.
    */
   static void closeQuietly(InputStream stream) {
      try {
         if (stream != null) {
            stream.close();
         }
      } catch (IOException ignored) {
      }
   }

   /**
    * Sleeps the calling thread; an interrupt only shortens the wait.
    */
   private static void sleepMillis(int millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException ignored) {
      }

   }

   /**
    * Every mode change passes through here, so the cursor and subState always start at 0 before
    * the per-mode setup; modes 5, 8 and 9 set nothing else.
    */
   private void enterMode(int mode) {
      screenMode = mode;
      // Reset first because mode 4 may overwrite subState with 3 below.
      this.subState = 0;
      this.selectedItem = 0;
      switch(screenMode) {
      case 0:
         this.textX = 64;
         this.textY = 103;
         this.lineHeight = 18;
         this.taskType = 0;
         this.animFrame = 0;
         // Starts the title animation loop in run; it stops by itself once screenMode leaves 0.
         this.worker = new Thread(this);
         this.worker.start();
         // The second argument asks the player to loop the title music.
         QDogMIDlet.instance.playMidi("/music/back.mid", true);
         break;
      case 1:
      case 2:
         this.textX = 60;
         this.textY = 87;
         this.lineHeight = 20;
         break;
      case 3:
         this.textX = 25;
         this.textY = 62;
         this.lineHeight = 20;
         // The arrays must exist before loadDogStats fills them, and paint in mode 3 reads them
         // all.
         this.dogStats = new int[4];
         this.skillLevels = new int[5];
         this.skillExp = new int[5];
         this.maxStats = new int[4];
         // Reads the stats once on entry; the sheet does not reload them while it is shown.
         this.loadDogStats();
         break;
      case 4:
         this.textY = 95;
         this.lineHeight = 16;
         this.textX = 50;
         this.localBestScore = HighScoreStore.getScore(ModeSelectCanvas.gameIndex);
         HighScoreStore.getName(17);
         // With an account a worker runs flashSyncResult; without one subState goes straight to 3.
         if (hasAccount()) {
            this.taskType = 2;
            this.worker = new Thread(this);
            this.worker.start();
         } else {
            this.subState = 3;
         }
         break;
      case 5:
      case 8:
      case 9:
      default:
         break;
      case 6:
         this.textX = 62;
         this.textY = 100;
         this.lineHeight = 18;
         this.taskType = 4;
         (new Thread(this)).start();
         break;
      case 7:
         this.textX = 60;
         this.textY = 46;
         this.lineHeight = 18;
         if (dogList != null) {
            // Caps the list at five: a list of 3 gives 3, and a list of 6 or more gives 5.
            this.dogListCount = dogList.size() < 6 ? dogList.size() : 5;
         }
         break;
      case 10:
         this.textX = 44;
         this.textY = 43;
         this.lineHeight = 20;
         this.actionX = 130;
         // Slots 19 to 22 hold the four gem counts in the order the rows are drawn.
         this.gemCounts[0] = HighScoreStore.getScore(19);
         this.gemCounts[1] = HighScoreStore.getScore(20);
         this.gemCounts[2] = HighScoreStore.getScore(21);
         this.gemCounts[3] = HighScoreStore.getScore(22);
         this.selectedItem = 0;
         this.confirmMode = false;
         this.subState = 0;
      }

   }

   public final void paint(Graphics graphics) {
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      // The title screen draws its own background, so only the other modes start from
      // menuBackground.
      if (screenMode != 0) {
         graphics.drawImage(this.menuBackground, 0, 0, 20);
      }

      graphics.setColor(137, 110, 54);
      switch(screenMode) {
      case 0:
         graphics.setColor(109, 10, 120);
         // Fills a 176 by 220 area before drawing the title art.
         graphics.fillRect(0, 0, 176, 220);
         graphics.drawImage(this.postScreenImage, 38, 35, 20);

         // Each star other than the current frame is clipped to 9 by 9, which shows only the left
         // 9 columns of starsImage.
         for(int index = 0; index < 3; ++index) {
            if (index != this.animFrame) {
               graphics.setClip(this.menuPositions[index][0], this.menuPositions[index][1], 9, 9);
               graphics.drawImage(this.starsImage, this.menuPositions[index][0], this.menuPositions[index][1], 20);
            }
         }

         // The current star draws the image 9 pixels to the left, so the clip shows columns 9 to
         // 17; for frame 1 at (13, 30) the image starts at x 4.
         graphics.setClip(this.menuPositions[this.animFrame][0], this.menuPositions[this.animFrame][1], 9, 9);
         graphics.drawImage(this.starsImage, this.menuPositions[this.animFrame][0] - 9, this.menuPositions[this.animFrame][1], 20);
         // The clip must be reset, or the arrow and labels would be cut to the last star's 9 by 9
         // box.
         graphics.setClip(0, 0, 176, 220);
         // Anchor 24 is TOP and RIGHT, so the arrow ends 5 pixels left of the text; selectedItem 2
         // puts it at y 103 + 36 + 1 = 140.
         graphics.drawImage(QDogMIDlet.menuArrowImage, this.textX - 5, this.textY + this.lineHeight * this.selectedItem + 1, 24);
         graphics.setColor(255, 255, 255);
         graphics.drawString("忍者学堂", 0, 0, 20);
         graphics.drawString(new StringBuffer().append("ver:").append(version).toString(), 176, 0, 24);
         String[] menuLabels = new String[]{"快速开始", "进入地图", "关闭声音", "游戏帮助", "关于游戏", "退出游戏"};
         // The third label reflects the current music flag, so it names the action a press would
         // take.
         if (!QDogMIDlet.musicEnabled) {
            menuLabels[2] = "开启声音";
         }

         for(int index = 0; index < 6; ++index) {
            graphics.drawString(menuLabels[index], this.textX, this.textY + this.lineHeight * index - 2, 20);
         }
         break;
      case 1:
         graphics.drawImage(this.postImage, 15, 20, 20);
         // Rows are indexed by subState and counts gives each row's length, so subState must stay
         // within 0 to 3 in this mode.
         String[][] labelRows = new String[][]{{"激活游戏", "取回已有小狗"}, {"正在激活", "请稍候..."}, {"激活成功"}, {"对不起！试玩版本", "不提供此功能"}};
         int[] counts = new int[]{2, 2, 1, 2};

         // Each line is lineHeight pixels below the previous one, starting at textY.
         for(int index = 0; index < counts[this.subState]; ++index) {
            graphics.drawString(labelRows[this.subState][index], this.textX, this.textY + this.lineHeight * index, 20);
         }

         if (this.subState == 0) {
            graphics.drawImage(QDogMIDlet.menuArrowImage, this.textX - 5, this.textY + this.lineHeight * this.selectedItem + 1, 24);
         }

         // Extra lines are shown only in subState 2; anchor 17 is TOP and HCENTER, centring them
         // on x 88.
         if (this.subState == 2) {
            graphics.drawString("使用Q狗更多功能：", 88, this.textY - 3 + 20, 17);
            graphics.drawString("wap: wap.petsite.example", 88, this.textY - 3 + 40, 17);
            graphics.drawString("web: www.petsite.example", 88, this.textY - 3 + 60, 17);
         }

         graphics.drawString("返回", 140, 185, 20);
         break;
      case 2:
         graphics.drawImage(this.postImage, 15, 20, 20);
         // Same layout as mode 1, but the first state has five entries, matching the modulo 5
         // cursor in keyPressed.
         String[][] labelRows1 = new String[][]{{"上传成绩", "打开邮箱", "取回小狗", "更改名字", "进入网站"}, {"正在同步", "请稍候..."}, {"同步成功！"}, {"对不起！试玩版本", "不提供此功能"}};
         int[] counts1 = new int[]{5, 2, 1, 2};

         for(int index = 0; index < counts1[this.subState]; ++index) {
            graphics.drawString(labelRows1[this.subState][index], this.textX, this.textY + this.lineHeight * index, 20);
         }

         if (this.subState == 0) {
            graphics.drawImage(QDogMIDlet.menuArrowImage, this.textX - 5, this.textY + this.lineHeight * this.selectedItem + 1, 24);
         }

         if (this.subState == 2) {
            graphics.drawString("使用Q狗更多功能：", 88, this.textY - 3 + 20, 17);
            graphics.drawString("wap: wap.petsite.example", 88, this.textY - 3 + 40, 17);
            graphics.drawString("web: www.petsite.example", 88, this.textY - 3 + 60, 17);
         }

         graphics.drawString("返回", 140, 185, 20);
         break;
      case 3:
         graphics.drawImage(skillImage, 100, 0, 20);
         graphics.drawString("返回", 140, 185, 20);
         // The clip keeps the scrolling sheet inside a window 125 pixels high starting at y 56,
         // right of textX.
         graphics.setClip(this.textX, 56, 176 - this.textX, 125);
         // Each skill shows its experience over level squared times 20 plus 100; level 3 shows a
         // target of 9 * 20 + 100 = 280.
         String[] infoLines = new String[]{new StringBuffer().append("力量:\t").append(this.dogStats[0]).toString(), new StringBuffer().append("体质:\t").append(this.dogStats[1]).toString(), new StringBuffer().append("敏捷:\t").append(this.dogStats[2]).toString(), new StringBuffer().append("智力:\t").append(this.dogStats[3]).toString(), new StringBuffer().append("跑:  ").append(this.skillLevels[0]).append("  ").append(this.skillExp[0]).append("/").append(this.skillLevels[0] * this.skillLevels[0] * 20 + 100).toString(), new StringBuffer().append("跳:  ").append(this.skillLevels[1]).append("  ").append(this.skillExp[1]).append("/").append(this.skillLevels[1] * this.skillLevels[1] * 20 + 100).toString(), new StringBuffer().append("斗:  ").append(this.skillLevels[2]).append("  ").append(this.skillExp[2]).append("/").append(this.skillLevels[2] * this.skillLevels[2] * 20 + 100).toString(), new StringBuffer().append("抓:  ").append(this.skillLevels[3]).append("  ").append(this.skillExp[3]).append("/").append(this.skillLevels[3] * this.skillLevels[3] * 20 + 100).toString(), new StringBuffer().append("寻:  ").append(this.skillLevels[4]).append("  ").append(this.skillExp[4]).append("/").append(this.skillLevels[4] * this.skillLevels[4] * 20 + 100).toString(), new StringBuffer().append("狗ID:  ").append(this.dogId).toString(), new StringBuffer().append("狗名:  ").append(this.dogName).toString(), new StringBuffer().append("性别:  ").append(this.dogSex == 0 ? "公" : "母").toString(), new StringBuffer().append("用户ID:").append(this.userId).toString(), new StringBuffer().append("密码:  ").append(this.password).toString(), "手机访问WAP站:", "wap.petsite.example", "电脑访问WEB站:", "www.petsite.example", "使用Q狗全部功能"};

         // Nineteen lines at 20 pixels each span 380 pixels, more than the 125 pixel window, hence
         // the scrolling in scrollText.
         for(int index = 0; index < 19; ++index) {
            graphics.drawString(infoLines[index], this.textX, this.textY + this.lineHeight * index - 3, 20);
         }
         break;
      case 4:
         graphics.drawImage(this.gameStartImage, 15, 20, 20);
         graphics.drawString("对不起！试玩版本", this.textX + 10, 100, 20);
         graphics.drawString("不提供此功能!", this.textX + 10, 100 + this.lineHeight, 20);
         graphics.drawString("返回", 140, 185, 20);
         graphics.drawString(new StringBuffer().append("本机:  ").append(this.localBestScore).toString(), 40, 185, 20);
         break;
      case 6:
         graphics.drawImage(this.postImage, 15, 20, 20);
         // Mode 6 resets its layout on every paint; subState 1 then switches to a 62 and 20 layout
         // for the menu.
         this.textX = 50;
         this.textY = 100;
         this.lineHeight = 18;
         if (this.subState == 0) {
            graphics.drawString("正在下载", this.textX, this.textY, 20);
            graphics.drawString("请稍候...", this.textX, this.textY + this.lineHeight, 20);
         }

         // The mail menu arrow sits on the row for selectedItem, 0 to 2.
         if (this.subState == 1) {
            this.textX = 62;
            this.textY = 100;
            this.lineHeight = 20;
            graphics.drawImage(QDogMIDlet.menuArrowImage, this.textX - 5, this.textY + this.lineHeight * this.selectedItem, 24);
            graphics.drawString("收件箱", this.textX, this.textY + this.lineHeight * 0 - 3, 20);
            graphics.drawString("发件箱", this.textX, this.textY + this.lineHeight * 1 - 3, 20);
            graphics.drawString("管理", this.textX, this.textY + this.lineHeight * 2 - 3, 20);
         } else if (this.subState == 2) {
            // Pages of five: selectedItem 7 gives page start 5, rows 5 up to the smaller of 10 and
            // mailCount, and the arrow on row 2.
            graphics.drawImage(QDogMIDlet.menuArrowImage, this.textX - 5, this.textY + this.lineHeight * (this.selectedItem % 5) - 2, 24);
            int start = 5 * (this.selectedItem / 5);

            for(int idx = start; idx < (start + 5 > this.mailCount ? this.mailCount : start + 5); ++idx) {
               try {
                  // Each text is turned into bytes in the platform default encoding and decoded
                  // again as UTF-8; a line that throws is simply not drawn.
                  String mailText = new String(this.mailContents[idx].toString().getBytes(), "UTF-8");
                  graphics.drawString(new StringBuffer().append(idx + 1).append("  ").append(mailText).toString(), this.textX, this.textY + this.lineHeight * (idx % 5) - 3, 20);
               } catch (Exception ignored) {
               }
            }
         } else if (this.subState == 3) {
            graphics.drawString("未发现新邮件！", this.textX, this.textY, 20);
         } else if (this.subState == 4) {
            graphics.drawString("连接错误！", this.textX, this.textY, 20);
         } else {
            int start;
            int idx;
            if (this.subState == 5) {
               graphics.drawImage(QDogMIDlet.menuArrowImage, this.textX - 5, this.textY + this.lineHeight * (this.selectedItem % 5) - 2, 24);
               start = 5 * (this.selectedItem / 5);

               for(idx = start; idx < (start + 5 > this.mailCount ? this.mailCount : start + 5); ++idx) {
                  try {
                     String mailText = new String(this.mailContents[idx].toString().getBytes(), "UTF-8");
                     graphics.drawString(new StringBuffer().append(idx + 1).append("  ").append(mailText).toString(), this.textX, this.textY + this.lineHeight * (idx % 5) - 3, 20);
                  } catch (Exception ignored) {
                  }
               }

               // After the loop idx is one past the last drawn row, so the upload-all entry lands
               // right after the mails on the last page; with mailCount 7 it is on row 2, matching
               // selectedItem 7.
               if (this.selectedItem >= this.mailCount / 5 * 5) {
                  graphics.drawString("上传全部操作", this.textX, this.textY + this.lineHeight * (idx % 5) - 3, 20);
               }

               // Shown only in the manage list; anchor 20 is TOP and LEFT.
               graphics.drawString("删除", 2, 185, 20);
            } else if (this.subState == 6) {
               graphics.drawString("正在删除", this.textX, this.textY, 20);
               graphics.drawString("请稍候...", this.textX, this.textY + this.lineHeight, 20);
            } else if (this.subState == 7) {
               graphics.drawString("删除成功", this.textX, this.textY, 20);
            } else if (this.subState == 8) {
               graphics.drawString("删除失败", this.textX, this.textY, 20);
            }
         }

         graphics.drawString("返回", 140, 185, 20);
         break;
      case 7:
         graphics.drawImage(this.babyImage, 0, 0, 20);
         // After the loop index equals dogListCount (0 with no list), so the create-new entry sits
         // right after the dogs and matches selectedItem == dogListCount.
         int index = 0;
         if (this.subState == 0) {
            graphics.drawImage(QDogMIDlet.menuArrowImage, this.textX - 5, this.textY + this.lineHeight * this.selectedItem, 24);
            if (dogList != null) {
               for(index = 0; index < this.dogListCount; ++index) {
                  DogRecord record = (DogRecord)dogList.elementAt(index);
                  graphics.drawString(new StringBuffer().append(index + 1).append("  ").append(record.name).toString(), this.textX, this.textY + this.lineHeight * index - 3, 20);
               }
            }

            graphics.drawString(new StringBuffer().append(index + 1).append("  ").append("创建新狗").toString(), this.textX, this.textY + this.lineHeight * index - 3, 20);
         } else {
            graphics.drawString("设置成功！", this.textX, 70, 20);
         }

         graphics.drawString("返回", 140, 185, 20);
         break;
      case 10:
         graphics.drawImage(this.menuBackground, 0, 0, 20);
         graphics.drawImage(this.basementImage, 45, 144, 20);
         graphics.setColor(137, 110, 54);
         // In this mode the arrow is anchored top-left at textX instead of right of it.
         graphics.drawImage(QDogMIDlet.menuArrowImage, this.textX, this.textY + 8 + this.lineHeight * this.selectedItem + 2, 20);
         // The popup is drawn before the gem text so the text stays on top.
         if (this.subState != 0) {
            this.drawGoodsMenu(graphics);
         }

         graphics.setColor(137, 110, 54);
         graphics.drawString(new StringBuffer().append("红宝石 × ").append(this.gemCounts[0]).toString(), this.textX + 15, this.textY + 6, 20);
         graphics.drawString(new StringBuffer().append("绿宝石 × ").append(this.gemCounts[1]).toString(), this.textX + 15, this.textY + this.lineHeight + 6, 20);
         graphics.drawString(new StringBuffer().append("蓝宝石 × ").append(this.gemCounts[2]).toString(), this.textX + 15, this.textY + this.lineHeight * 2 + 6, 20);
         graphics.drawString(new StringBuffer().append("钻     石 × ").append(this.gemCounts[3]).toString(), this.textX + 15, this.textY + this.lineHeight * 3 + 6, 20);
         graphics.drawString("返回", 145, 188, 20);
      }

   }

   public final void keyPressed(int keyCode) {
      // Within each mode, the -6, -7 and KEY_NUM0 key codes are checked first, and other keys go
      // through getGameAction.
      switch(screenMode) {
      case 0:
         switch(keyCode) {
         case -6:
            this.activateMenuItem();
            break;
         default:
            switch(this.getGameAction(keyCode)) {
            case Canvas.UP:
               // Adding 5 modulo 6 steps up and wraps, so row 0 goes to row 5.
               this.selectedItem = (this.selectedItem + 5) % 6;
               this.repaint();
               return;
            case Canvas.DOWN:
               this.selectedItem = (this.selectedItem + 1) % 6;
               this.repaint();
               return;
            case Canvas.FIRE:
               this.activateMenuItem();
               this.repaint();
               return;
            default:
               this.repaint();
               return;
            }
         }

         this.repaint();
         return;
      case 1:
         // Ignores keys while a flash is pending, including the keys that leave the screen.
         if (this.busy) {
            return;
         }

         switch(keyCode) {
         // Key code -7 or 0 leaves for MainMenuCanvas after freeing this canvas.
         case -7:
         case KEY_NUM0:
            this.subState = 0;
            this.busy = false;
            this.releaseResources();
            Display.getDisplay(QDogMIDlet.instance).setCurrent(MainMenuCanvas.getInstance());
            break;
         case -6:
            this.confirmSelection();
            break;
         default:
            switch(this.getGameAction(keyCode)) {
            case Canvas.UP:
            case Canvas.DOWN:
               if (this.subState == 0) {
                  // With two entries, up and down both just toggle between 0 and 1.
                  this.selectedItem = (this.selectedItem + 1) % 2;
               }

               this.repaint();
               return;
            case Canvas.FIRE:
               this.confirmSelection();
               this.repaint();
               return;
            default:
               this.repaint();
               return;
            }
         }

         this.repaint();
         return;
      case 2:
         if (this.busy) {
            return;
         }

         switch(keyCode) {
         case -7:
         case KEY_NUM0:
            this.subState = 0;
            this.busy = false;
            this.releaseResources();
            Display.getDisplay(QDogMIDlet.instance).setCurrent(MainMenuCanvas.getInstance());
            break;
         case -6:
            this.activateSyncMenu();
            break;
         default:
            switch(this.getGameAction(keyCode)) {
            case Canvas.UP:
               if (this.subState == 0) {
                  // Adding 4 modulo 5 steps up with wrap-around over the five entries.
                  this.selectedItem = (this.selectedItem + 4) % 5;
               }

               this.repaint();
               return;
            case Canvas.DOWN:
               if (this.subState == 0) {
                  this.selectedItem = (this.selectedItem + 1) % 5;
               }

               this.repaint();
               return;
            case Canvas.FIRE:
               this.activateSyncMenu();
               this.repaint();
               return;
            default:
               this.repaint();
               return;
            }
         }

         this.repaint();
         return;
      case 3:
         switch(keyCode) {
         case -7:
         case KEY_NUM0:
            this.releaseResources();
            Display.getDisplay(QDogMIDlet.instance).setCurrent(MainMenuCanvas.getInstance());
            break;
         default:
            // Any other key is treated as a scroll key on the info sheet.
            this.scrollText(keyCode);
         }

         this.repaint();
         return;
      case 4:
         switch(keyCode) {
         case -7:
         case KEY_NUM0:
            this.releaseResources();
            Display.getDisplay(QDogMIDlet.instance).setCurrent(ModeSelectCanvas.getInstance());
            break;
         default:
            break;
         }

         this.repaint();
         return;
      case 5:
      case 8:
      case 9:
      default:
         break;
      case 6:
         switch(keyCode) {
         case -7:
         case KEY_NUM0:
            // Going back is ignored while downloading, on the connection error and while deleting;
            // the lists, no-mail message and delete-success state return to the mail menu, and the
            // mail menu and delete-failed state go back to mode 2.
            if (this.subState != 0 && this.subState != 4 && this.subState != 6) {
               if (this.subState == 2 || this.subState == 3 || this.subState == 5 || this.subState == 7) {
                  this.subState = 1;
                  this.selectedItem = 0;
                  break;
               }

               this.enterMode(2);
               break;
            }

            return;
         case -6:
            this.activateMailMenu();
            break;
         default:
            switch(this.getGameAction(keyCode)) {
            case Canvas.UP:
               if (this.subState == 1) {
                  this.selectedItem = (this.selectedItem + 2) % 3;
               }

               if (this.subState == 2) {
                  // Safe from division by zero because the inbox opens only when mailCount is
                  // above zero.
                  this.selectedItem = (this.selectedItem + this.mailCount - 1) % this.mailCount;
               }

               if (this.subState == 5) {
                  // The manage list has mailCount + 1 entries, the last being upload-all; with
                  // mailCount 4, up from 0 goes to 4.
                  this.selectedItem = (this.selectedItem + this.mailCount) % (this.mailCount + 1);
               }

               this.repaint();
               return;
            case Canvas.DOWN:
               if (this.subState == 1) {
                  this.selectedItem = (this.selectedItem + 1) % 3;
               }

               if (this.subState == 2) {
                  this.selectedItem = (this.selectedItem + 1) % this.mailCount;
               }

               if (this.subState == 5) {
                  this.selectedItem = (this.selectedItem + 1) % (this.mailCount + 1);
               }

               this.repaint();
               return;
            case Canvas.FIRE:
               this.activateMailMenu();
               this.repaint();
               return;
            default:
               this.repaint();
               return;
            }
         }

         this.repaint();
         return;
      case 7:
         switch(keyCode) {
         case -7:
         case KEY_NUM0:
            this.releaseResources();
            Display.getDisplay(QDogMIDlet.instance).setCurrent(MainMenuCanvas.getInstance());
            break;
         case -6:
            this.loadDogFromList();
            break;
         default:
            switch(this.getGameAction(keyCode)) {
            case -6:
            case Canvas.FIRE:
               this.loadDogFromList();
               this.repaint();
               return;
            case Canvas.UP:
               if (this.subState == 0) {
                  if (this.selectedItem <= 0) {
                     // Up from the top goes to the create-new entry at dogListCount, and down from
                     // it goes back to 0.
                     this.selectedItem = this.dogListCount;
                  } else {
                     --this.selectedItem;
                  }
               }

               this.repaint();
               return;
            case Canvas.DOWN:
               if (this.subState == 0) {
                  if (this.selectedItem >= this.dogListCount) {
                     this.selectedItem = 0;
                  } else {
                     ++this.selectedItem;
                  }
               }

               this.repaint();
               return;
            default:
               this.repaint();
               return;
            }
         }

         this.repaint();
         return;
      case 10:
         switch(keyCode) {
         case -7:
         case KEY_NUM0:
            this.releaseResources();
            Display.getDisplay(QDogMIDlet.instance).setCurrent(MainMenuCanvas.getInstance());
            break;
         case -6:
            this.activateGoods();
            break;
         default:
            switch(this.getGameAction(keyCode)) {
            case Canvas.UP:
               if (this.subState == 0) {
                  // While the popup is open, up and down both flip between its two options.
                  this.selectedItem = (this.selectedItem + 3) % 4;
               } else {
                  this.confirmMode = !this.confirmMode;
               }

               this.repaint();
               // Forces the paint at once so the highlight moves before the next key is handled.
               this.serviceRepaints();
               return;
            case Canvas.DOWN:
               if (this.subState == 0) {
                  this.selectedItem = (this.selectedItem + 1) % 4;
               } else {
                  this.confirmMode = !this.confirmMode;
               }

               this.repaint();
               this.serviceRepaints();
               return;
            case Canvas.FIRE:
               this.activateGoods();
               return;
            default:
               return;
            }
         }
      }

   }

   /**
    * Holding a key keeps scrolling the info sheet; other modes ignore repeats.
    */
   protected final void keyRepeated(int keyCode) {
      if (screenMode == 3) {
         this.scrollText(keyCode);
      }

   }

   /**
    * Up moves the text down by 5 and down moves it up; from the start value 62 in steps of 5 the
    * text stops at 62 at the top and at -213 at the bottom.
    */
   private void scrollText(int keyCode) {
      switch(this.getGameAction(keyCode)) {
      case Canvas.UP:
         if (this.textY >= 62) {
            this.repaint();
            return;
         }

         this.textY += 5;
         break;
      case Canvas.DOWN:
         // The lowest check is -210, so the last step goes from -208 to -213.
         if (this.textY <= -210) {
            this.repaint();
            return;
         }

         this.textY -= 5;
      }

      this.repaint();
      this.serviceRepaints();
   }

   /**
    * In the first state both entries mark the canvas busy, show subState 1 and start a worker that
    * runs flashDownloadResult; other states ignore the key.
    */
   private void confirmSelection() {
      switch(this.subState) {
      case 0:
         switch(this.selectedItem) {
         case 0:
         case 1:
            this.busy = true;
            this.subState = 1;
            this.repaint();
            this.taskType = 1;
            this.worker = new Thread(this);
            this.worker.start();
            return;
         default:
            return;
         }
      default:
      }
   }

   /**
    * Entries 0 and 1 free this canvas before switching; entries 3 and 4 keep it and open a PetForm
    * instead.
    */
   private void activateMenuItem() {
      if (this.selectedItem == 0) {
         this.releaseResources();
         Display.getDisplay(QDogMIDlet.instance).setCurrent(ModeSelectCanvas.getInstance());
      } else if (this.selectedItem == 1) {
         this.worker = null;
         this.releaseResources();
         Display.getDisplay(QDogMIDlet.instance).setCurrent(MainMenuCanvas.getInstance());
      } else if (this.selectedItem == 2) {
         // The player is closed only when music was on; the flag is flipped and playMidi is called
         // in both cases.
         if (QDogMIDlet.musicEnabled) {
            QDogMIDlet.player.close();
         }

         QDogMIDlet.musicEnabled = !QDogMIDlet.musicEnabled;
         QDogMIDlet.instance.playMidi("/music/back.mid", true);
         this.repaint();
      } else if (this.selectedItem == 3) {
         this.worker = null;
         // The two PetForm calls differ only in their second argument, 6 or 7.
         Display.getDisplay(QDogMIDlet.instance).setCurrent(new PetForm(4, 6));
      } else if (this.selectedItem == 4) {
         this.worker = null;
         Display.getDisplay(QDogMIDlet.instance).setCurrent(new PetForm(4, 7));
      } else if (this.selectedItem == 5) {
         QDogMIDlet.exitApp();
      }

   }

   /**
    * Runs on the worker; busy is cleared before the two-second sleep, so keys work again while the
    * message is still shown.
    */
   private void flashDownloadResult() {
      this.subState = 3;
      this.repaint();
      // Clearing busy here lets the return key act during the message.
      this.busy = false;
      sleepMillis(2000);
      this.subState = 0;
      this.repaint();
   }

   /**
    * Same sequence as flashDownloadResult; both sync task types 2 and 3 end here.
    */
   private void flashSyncResult() {
      this.subState = 3;
      this.repaint();
      this.busy = false;
      sleepMillis(2000);
      this.subState = 0;
      this.repaint();
   }

   /**
    * Copies the stored stats, skills, account and dog fields into the arrays and fields that paint
    * draws in mode 3.
    */
   private void loadDogStats() {
      this.dogStats[0] = HighScoreStore.getScore(13);
      this.dogStats[1] = HighScoreStore.getScore(14);
      this.dogStats[2] = HighScoreStore.getScore(15);
      this.dogStats[3] = HighScoreStore.getScore(16);
      this.skillLevels[0] = HighScoreStore.getScore(8);
      this.skillLevels[1] = HighScoreStore.getScore(9);
      this.skillLevels[2] = HighScoreStore.getScore(10);
      this.skillLevels[3] = HighScoreStore.getScore(11);
      this.skillLevels[4] = HighScoreStore.getScore(12);
      this.skillExp[0] = HighScoreStore.getScore(26);
      this.skillExp[1] = HighScoreStore.getScore(27);
      this.skillExp[2] = HighScoreStore.getScore(28);
      this.skillExp[3] = HighScoreStore.getScore(29);
      this.skillExp[4] = HighScoreStore.getScore(30);
      this.userId = HighScoreStore.getName(17);
      this.password = HighScoreStore.getName(18);
      this.dogName = HighScoreStore.getName(36);
      this.dogSex = HighScoreStore.getScore(37);
      this.dogId = HighScoreStore.getScore(38);
      this.maxStats[0] = HighScoreStore.getScore(39);
      this.maxStats[1] = HighScoreStore.getScore(40);
      this.maxStats[2] = HighScoreStore.getScore(41);
      this.maxStats[3] = HighScoreStore.getScore(42);

      // Each of the four stats is clamped into 0 to its maximum; a stored 130 with maximum 120
      // shows 120, and -4 shows 0.
      for(int index = 0; index < 4; ++index) {
         if (this.dogStats[index] < 0) {
            this.dogStats[index] = 0;
         } else if (this.dogStats[index] > this.maxStats[index]) {
            this.dogStats[index] = this.maxStats[index];
         }
      }

   }

   /**
    * Only the first state reacts; entry 0 starts the sync worker, entry 1 opens the mail box, and
    * the rest hand off to PetForm screens or the login page.
    */
   private void activateSyncMenu() {
      switch(this.subState) {
      case 0:
         switch(this.selectedItem) {
         case 0:
            // Busy is set before the worker starts so keys are held off until flashSyncResult
            // clears it.
            this.busy = true;
            this.subState = 1;
            this.repaint();
            this.taskType = 3;
            (new Thread(this)).start();
            return;
         case 1:
            // Clears busy before leaving, since mode 6 does not use it.
            this.subState = 0;
            this.busy = false;
            this.enterMode(6);
            return;
         case 2:
            this.subState = 0;
            this.busy = false;
            this.releaseResources();
            Display.getDisplay(QDogMIDlet.instance).setCurrent(new PetForm(2, 0));
            return;
         case 3:
            this.subState = 0;
            this.busy = false;
            Display.getDisplay(QDogMIDlet.instance).setCurrent(new PetForm(5, 0));
            return;
         case 4:
            // Leaves this canvas in place and state unchanged.
            QDogMIDlet.instance.openLoginPage();
            return;
         default:
            return;
         }
      default:
      }
   }

   /**
    * In the mail menu, inbox and manage open their lists only when mails exist; in the inbox a
    * press shows the full text in an Alert; in the manage list a press queues the chosen mail for
    * deletion or, on the last entry, sends the queue.
    */
   private void activateMailMenu() {
      if (this.subState == 1) {
         if (this.selectedItem == 0) {
            if (this.mailCount == 0) {
               this.subState = 3;
               return;
            }

            this.selectedItem = 0;
            this.subState = 2;
            return;
         }

         if (this.selectedItem == 1) {
            PetForm petForm = new PetForm(6, 0);
            Display.getDisplay(QDogMIDlet.instance).setCurrent(petForm);
            return;
         }

         if (this.selectedItem == 2) {
            if (this.mailCount == 0) {
               this.subState = 3;
               return;
            }

            this.selectedItem = 0;
            this.subState = 5;
            return;
         }
      } else {
         if (this.subState == 2) {
            Alert alert = new Alert(null);
            alert.setType(AlertType.INFO);
            // The mail text stays until dismissed.
            alert.setTimeout(Alert.FOREVER);

            try {
               alert.setString(new String(this.mailDetails[this.selectedItem].toString().getBytes(), "UTF-8"));
            } catch (Exception ignored) {
            }

            Display.getDisplay(QDogMIDlet.instance).setCurrent(alert);
            return;
         }

         if (this.subState == 5) {
            // The entry at index mailCount is upload-all; pressing it with nothing queued does
            // nothing.
            if (this.selectedItem == this.mailCount) {
               if (this.savedCount == 0) {
                  return;
               }

               this.subState = 6;
               this.repaint();
               this.taskType = 5;
               (new Thread(this)).start();
               return;
            }

            // The header of the chosen mail is what deleteMail later sends as its id.
            this.savedMails[this.savedCount] = this.mailHeaders[this.selectedItem];
            ++this.savedCount;

            // Shifts the later rows up one place, reading the spare slot last; with mailCount 3
            // and selection 1, row 1 takes row 2 and row 2 takes the spare slot.
            for(int idx = this.selectedItem; idx < this.mailCount; ++idx) {
               this.mailContents[idx] = this.mailContents[idx + 1];
               this.mailDetails[idx] = this.mailDetails[idx + 1];
               this.mailHeaders[idx] = this.mailHeaders[idx + 1];
            }

            // The cursor stays put, so it now points at the mail that moved into that row.
            --this.mailCount;
         }
      }

   }

   /**
    * Only acts in the dog list state; both branches end by showing the success message in subState
    * 1.
    */
   private void loadDogFromList() {
      if (this.subState == 0) {
         // The create-new entry stores only the dog type from QDogMIDlet.dogType in slot 25.
         if (this.selectedItem == this.dogListCount) {
            HighScoreStore.saveScore(25, QDogMIDlet.dogType, "dogtype");
         } else if (dogList != null) {
            DogRecord record = (DogRecord)dogList.elementAt(this.selectedItem);
            HighScoreStore.saveScore(13, record.str, "str");
            HighScoreStore.saveScore(14, record.val, "val");
            HighScoreStore.saveScore(15, record.dex, "dex");
            HighScoreStore.saveScore(16, record.itl, "itl");
            HighScoreStore.saveScore(25, QDogMIDlet.dogType, "dogtype");
            HighScoreStore.saveScore(38, record.dogId, "dogid");
            // The name goes in as the third argument for slot 36, the slot whose name loadDogStats
            // reads as dogName.
            HighScoreStore.saveScore(36, 1, record.name);
            HighScoreStore.saveScore(37, record.sex, "dogsex");
            HighScoreStore.saveScore(39, record.maxStr, "maxstr");
            HighScoreStore.saveScore(40, record.maxVal, "maxval");
            HighScoreStore.saveScore(41, record.maxDex, "maxdex");
            HighScoreStore.saveScore(42, record.maxItl, "maxitl");
            HighScoreStore.saveScore(8, record.skill0, "skill0");
            HighScoreStore.saveScore(9, record.skill1, "skill1");
            HighScoreStore.saveScore(10, record.skill2, "skill2");
            HighScoreStore.saveScore(11, record.skill3, "skill3");
            HighScoreStore.saveScore(12, record.skill4, "skill4");
            HighScoreStore.saveScore(26, record.exp0, "exp0");
            HighScoreStore.saveScore(27, record.exp1, "exp1");
            HighScoreStore.saveScore(28, record.exp2, "exp2");
            HighScoreStore.saveScore(29, record.exp3, "exp3");
            HighScoreStore.saveScore(30, record.exp4, "exp4");
            HighScoreStore.saveScore(26, record.exp0, "exp0");
            HighScoreStore.saveScore(27, record.exp1, "exp1");
            HighScoreStore.saveScore(28, record.exp2, "exp2");
            HighScoreStore.saveScore(29, record.exp3, "exp3");
            HighScoreStore.saveScore(30, record.exp4, "exp4");
         }

         this.subState = 1;
         this.repaint();
      }

   }

   /**
    * With the cursor on a gem row, a press opens the popup only if that gem count is above zero;
    * inside the popup the highlighted option either uses one gem or opens a PetForm.
    */
   private void activateGoods() {
      if (this.subState == 0) {
         // An empty gem row does nothing, so the popup never opens for a count of zero.
         if (this.gemCounts[this.selectedItem] <= 0) {
            return;
         }

         this.subState = 1;
         this.repaint();
         this.serviceRepaints();
      } else if (!this.confirmMode) {
         this.useGoods();
         this.subState = 0;
         this.repaint();
         this.serviceRepaints();
      } else {
         this.subState = 0;
         // The PetForm gets the gem index and its current count; this canvas is then released.
         Display.getDisplay(QDogMIDlet.instance).setCurrent(new PetForm(1, this.selectedItem, this.gemCounts[this.selectedItem]));
         this.releaseResources();
      }

   }

   /**
    * Uses one gem of the selected kind: slot 13 plus the index gains 10 and the lower count is
    * saved; for index 2, slot 15 gains 10 and the count goes to slot 21.
    */
   private void useGoods() {
      if (this.gemCounts[this.selectedItem] > 0) {
         --this.gemCounts[this.selectedItem];
         switch(this.selectedItem) {
         case 0:
            HighScoreStore.saveScore(13, HighScoreStore.getScore(13) + 10, "str");
            break;
         case 1:
            HighScoreStore.saveScore(14, HighScoreStore.getScore(14) + 10, "val");
            break;
         case 2:
            HighScoreStore.saveScore(15, HighScoreStore.getScore(15) + 10, "dex");
            break;
         case 3:
            HighScoreStore.saveScore(16, HighScoreStore.getScore(16) + 10, "itl");
         }

         // The save label is "Goods" followed by the index plus one, so index 0 is saved as
         // "Goods1".
         HighScoreStore.saveScore(19 + this.selectedItem, this.gemCounts[this.selectedItem], new StringBuffer().append("Goods").append(this.selectedItem + 1).toString());
      }

   }

   /**
    * Draws the two-option popup beside the gem list and highlights the option chosen by
    * confirmMode.
    */
   private void drawGoodsMenu(Graphics graphics) {
      // A 26 by 42 rounded box, tall enough for two rows 20 pixels apart.
      graphics.drawRoundRect(this.actionX - 5, this.textY, 26, 42, 8, 8);
      graphics.setColor(141, 198, 63);
      if (this.confirmMode) {
         graphics.fillRect(this.actionX - 4, this.textY + this.lineHeight + 4, 24, 15);
      } else {
         graphics.fillRect(this.actionX - 4, this.textY + 4, 24, 15);
      }

      graphics.setColor(255, 255, 255);
      graphics.drawString("使用", this.actionX, this.textY + 5, 20);
      graphics.drawString("转赠", this.actionX, this.textY + this.lineHeight + 5, 20);
   }

   /**
    * Writes each byte as '%' followed by two lower-case hex digits.
    */
   private static String toHex(byte[] bytes) {
      StringBuffer buffer = new StringBuffer();

      try {
         for(int index = 0; index < bytes.length; ++index) {
            buffer.append("%");
            if ((bytes[index] & 255) < 16) {
               buffer.append("0");
            }

            // Integer.toHexString gives lower-case digits without padding, so 228 becomes "e4" and
            // the appended piece is "%e4"; 9 is padded to "%09".
            buffer.append(Integer.toHexString(bytes[index] & 255));
         }
      } catch (Exception ignored) {
      }

      // A null array throws inside the try, so the result is only what was built before, here
      // nothing.
      return String.valueOf(buffer);
   }

   // Builds the upload request parameter from the stored dog record and account.
   public static String buildSubmitParam(int requestCode) {
      // Field order matters: after requestCode come slots 13, 15, 16 and 14, then skills 8 to 12,
      // slots 0 to 5 and experience slots 26 to 30.
      int[] values = new int[21];
      values[0] = requestCode;
      values[1] = HighScoreStore.getScore(13);
      values[2] = HighScoreStore.getScore(15);
      values[3] = HighScoreStore.getScore(16);
      values[4] = HighScoreStore.getScore(14);
      values[5] = HighScoreStore.getScore(8);
      values[6] = HighScoreStore.getScore(9);
      values[7] = HighScoreStore.getScore(10);
      values[8] = HighScoreStore.getScore(11);
      values[9] = HighScoreStore.getScore(12);
      values[10] = HighScoreStore.getScore(0);
      values[11] = HighScoreStore.getScore(1);
      values[12] = HighScoreStore.getScore(2);
      values[13] = HighScoreStore.getScore(3);
      values[14] = HighScoreStore.getScore(4);
      values[15] = HighScoreStore.getScore(5);
      values[16] = HighScoreStore.getScore(26);
      values[17] = HighScoreStore.getScore(27);
      values[18] = HighScoreStore.getScore(28);
      values[19] = HighScoreStore.getScore(29);
      values[20] = HighScoreStore.getScore(30);
      String userIdText = HighScoreStore.getName(17);
      String passwordText = HighScoreStore.getName(18);
      // The text starts with "29|" and the request code; the loop then adds the other twenty
      // values, each after a '|'.
      String built = new StringBuffer().append("29|").append(values[0]).toString();

      int valueIdx;
      for(valueIdx = 1; valueIdx < 21; ++valueIdx) {
         built = new StringBuffer().append(built).append("|").append(values[valueIdx]).toString();
      }

      String withUser = new StringBuffer().append(built).append("|").append(userIdText).toString();
      String withPassword = new StringBuffer().append(withUser).append("|").append(passwordText).toString();
      // A dog id of 0 or less is sent as "new" instead of a number.
      int dogIdValue = HighScoreStore.getScore(38);
      String idPart;
      if (dogIdValue <= 0) {
         idPart = new StringBuffer().append(withPassword).append("|new").toString();
      } else {
         idPart = new StringBuffer().append(withPassword).append("|").append(dogIdValue).toString();
      }

      // Only the fields up to the dog id go through PetForm.transformText; the name is added
      // afterwards outside it.
      String signed = PetForm.transformText(idPart);
      String nameText = HighScoreStore.getName(36);
      String encoded = "";

      // Letters and digits pass through; other characters are percent-encoded as UTF-8.
      for(valueIdx = 0; valueIdx < nameText.length(); ++valueIdx) {
         char ch = nameText.charAt(valueIdx);
         // Characters that pass none of the three checks are percent-encoded; a space becomes
         // "%20".
         if (!Character.isDigit(ch) && !Character.isLowerCase(ch) && !Character.isUpperCase(ch)) {
            byte[] bytes = null;
            String charText = String.valueOf(ch);

            try {
               bytes = charText.getBytes("UTF-8");
            } catch (Exception ignored) {
            }

            // A character of several UTF-8 bytes gives one "%hh" group per byte.
            String hex = toHex(bytes);
            encoded = new StringBuffer().append(encoded).append(hex).toString();
         } else {
            encoded = new StringBuffer().append(encoded).append(ch).toString();
         }
      }

      // The encoded name sits between the two marker strings, right after the transformed head.
      String body = new StringBuffer().append(signed).append("yG^O^D").append(encoded).append("G^O^D").toString();
      // The tail starts from an empty string, so it opens with '|' and then the value from slot
      // 37.
      String sexPart = new StringBuffer().append("").append("|").append(HighScoreStore.getScore(37)).toString();
      String versionPart = new StringBuffer().append(sexPart).append("|").append(version).toString();
      String strPart = new StringBuffer().append(versionPart).append("|").append(HighScoreStore.getScore(39)).toString();
      String dexPart = new StringBuffer().append(strPart).append("|").append(HighScoreStore.getScore(41)).toString();
      String itlPart = new StringBuffer().append(dexPart).append("|").append(HighScoreStore.getScore(42)).toString();
      String valPart = new StringBuffer().append(itlPart).append("|").append(HighScoreStore.getScore(40)).toString();
      String zero1 = new StringBuffer().append(valPart).append("|").append("0").toString();
      String zero2 = new StringBuffer().append(zero1).append("|").append("0").toString();
      String zero3 = new StringBuffer().append(zero2).append("|").append("0").toString();
      // The tail takes the version, slots 39, 41, 42 and 40 and three zeros, and ends in '$'
      // before it is transformed like the head.
      String signedTail = PetForm.transformText(new StringBuffer().append(zero3).append("$").toString());
      String full = new StringBuffer().append(body).append(signedTail).toString();
      return new StringBuffer().append("param=").append(full).toString();
   }
}
