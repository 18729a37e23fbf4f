/*
 * Loads the player's breeding status from the server on a background thread, then shows a menu
 * built from the parsed reply and sends cancel, agree, reject or adopt requests. Key handling sets
 * screenState and nextAction and starts a new thread, and run dispatches on nextAction. The UI and
 * worker threads share screenState, cursor, optionCount and fields, and paint reads fields in
 * state 1. After a successful request the screen shows success for one second, drops its images
 * and data, and switches the display to the main menu.
 */
package QDog;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Breeding/adoption screen - allows players to apply for breeding,
 * cancel a pending request, agree to or reject an incoming request,
 * or adopt a puppy
 */
public final class DogCareCanvas extends Canvas implements Runnable {
    // Background images
    private Image menuBackground = null;
    private Image babyImage = null;
    
    // Text rendering
    private static int textX = 63;
    
    // Menu state
    private int cursor = 0;           // Selected menu item
    /**
     * 0 loading, 1 breeding menu, 2 error, 3/4/5 working on cancel/agree/reject, 6 adopt menu, 7
     * success, 8 working on adopt, 9 too-young message.
     */
    private int screenState = 0;      // Current screen state
    /**
     * Menu rows in state 1: 1 for apply, +1 if fields[1] is non-empty, +2 if fields[2] is
     * non-empty, so it ranges from 1 to 4.
     */
    private int optionCount = 0;      // Number of menu options
    
    // Data from server
    private boolean hasDog;
    /**
     * Reset at the start of each parseOwnerStatus call so that an earlier refusal does not
     * persist.
     */
    private boolean refused;          // Set when the response contains '%'
    /**
     * Filled by parseOwnerStatus from the first three '|' fields of the reply; fields[2] is also
     * sent as the target of agree/reject requests.
     */
    private StringBuffer[] fields;    // Server response fields (dogId, cancel target, request target)
    
    // Network operation state
    private int nextAction;

    /**
     * Runs in full-screen mode and starts the status load at once, so the screen opens in state 0
     * until the worker finishes.
     */
    public DogCareCanvas() {
        setFullScreenMode(true);
        
        try {
            // A failed image load is ignored and leaves the field null; paint skips null images.
            menuBackground = Image.createImage("/images/ui/menubk.png");
            babyImage = Image.createImage("/images/ui/baby.png");
        } catch (Exception e) {}
        
        // nextAction must be set before start(), because run reads it when the thread begins.
        nextAction = 0;  // Load status screen
        new Thread(this).start();
    }

    /**
     * Release resources when leaving
     */
    private void releaseResources() {
        // After this, paint and handleSelect must not run in states that read fields, so every
        // caller switches the display right away.
        menuBackground = null;
        babyImage = null;
        fields = null;
    }

    /**
     * Render the breeding screen
     */
    public final void paint(Graphics g) {
        if (menuBackground != null) {
            g.drawImage(menuBackground, 0, 0, 20);
        }
        
        if (babyImage != null) {
            g.drawImage(babyImage, 15, 20, 20);
        }
        
        // Anchor 20 throughout is TOP|LEFT (16 + 4).
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0x896e36);
        
        // Each state draws its own text; the back label at the bottom is drawn in every state.
        if (screenState == 0) {
            // Loading status
            g.drawString("\u6b63\u5728\u8fde\u63a5", textX, 100, 20);
            g.drawString("\u8bf7\u7a0d\u5019...", textX, 118, 20);
        }
        else if (screenState == 1) {
            // Breeding options menu
            g.drawImage(QDogMIDlet.menuArrowImage, 65, 100 + 18 * cursor, 20);
            // Row i is drawn at y = 97 + 18*i, and the arrow at 100 + 18*cursor sits 3 pixels
            // lower, e.g. cursor 2 puts the arrow at y = 136 beside a row at 133.
            g.drawString("\u7533\u8bf7\u80b2\u5a74", textX + 15, 97, 20);
            
            // Cancel option (if pending)
            if (fields[1] != null && fields[1].toString().length() > 0) {
                // When present, the cancel row is always row 1.
                g.drawString("\u53d6\u6d88:" + fields[1], textX + 15, 100 + 18 * 1 - 3, 20);
            }
            
            // Agree/reject options (if pending)
            if (fields[2] != null && fields[2].toString().length() > 0) {
                // Agree and reject take the last two rows: with both pending, optionCount is 4 and
                // they sit at rows 2 and 3; with only fields[2], optionCount is 3 and they sit at
                // rows 1 and 2.
                g.drawString("\u540c\u610f:" + fields[2], textX + 15, 100 + 18 * (optionCount - 2) - 3, 20);
                g.drawString("\u62d2\u7edd:" + fields[2], textX + 15, 100 + 18 * (optionCount - 1) - 3, 20);
            }
        }
        else if (screenState == 2) {
            // Error
            g.drawString("\u64cd\u4f5c\u5931\u8d25\uff01", textX + 15, 100, 20);
        }
        else if (screenState == 3) {
            // Working (cancel)
            g.drawString("\u6b63\u5728\u8fde\u63a5,\u8bf7\u7a0d\u5019...", textX - 20 + 15, 100, 20);
        }
        else if (screenState == 4) {
            // Working (agree)
            g.drawString("\u6b63\u5728\u8fde\u63a5,\u8bf7\u7a0d\u5019...", textX - 20 + 15, 100, 20);
        }
        else if (screenState == 5) {
            // Working (reject)
            g.drawString("\u6b63\u5728\u8fde\u63a5,\u8bf7\u7a0d\u5019...", textX - 20 + 15, 100, 20);
        }
        else if (screenState == 6) {
            // Adopt puppy menu
            g.drawImage(QDogMIDlet.menuArrowImage, 65, 100, 20);
            g.drawString("\u9886\u517b\u5c0f\u72d7", textX + 15, 97, 20);
        }
        else if (screenState == 7) {
            // Success
            g.drawString("\u64cd\u4f5c\u6210\u529f\uff01", textX + 15, 100, 20);
        }
        else if (screenState == 8) {
            // Working (adopt puppy)
            g.drawString("\u6b63\u5728\u8fde\u63a5,\u8bf7\u7a0d\u5019...", textX - 20 + 15, 100, 20);
        }
        else if (screenState == 9) {
            // Dog too young
            g.drawString("\u72d7\u5e74\u9f84\u592a\u5c0f", textX, 70, 20);
            g.drawString("\u8bf7\u8fd4\u56de...", textX, 88, 20);
        }
        
        g.drawString("\u8fd4\u56de", 140, 185, 20);
    }

    /**
     * Fetch and parse the current breeding status
     */
    private void loadDogStatus() {
        InputStream stream = null;
        // Status requests use the parameter string from DogGameCanvas instead of building one here
        // like the other requests.
        String param = DogGameCanvas.buildSubmitParam(7);
        
        try {
            stream = QDogMIDlet.openResource(param);
            
            // parseOwnerStatus replaces fields before any state change below, so paint never sees
            // state 1 with stale or null fields.
            if (parseOwnerStatus(stream)) {
                if (hasDog) {
                    // fields[0] must be numeric here; otherwise parseInt throws and the catch
                    // shows the error state.
                    HighScoreStore.saveScore(38, Integer.parseInt(fields[0].toString()), "dogid");
                }
                
                // Count available options
                optionCount = 1;
                if (fields[1] != null && fields[1].toString().length() > 0) {
                    optionCount++;
                }
                if (fields[2] != null && fields[2].toString().length() > 0) {
                    optionCount += 2;
                }
                
                // hasDog takes priority, then a first field of "2" (after trimming) selects the
                // adopt screen, and any other value selects the breeding menu.
                if (hasDog) {
                    this.screenState = 9;  // Too young message
                }
                else if (fields[0].toString().trim().equals("2")) {
                    this.screenState = 6;  // Puppy can be adopted
                }
                else {
                    this.screenState = 1;  // Normal breeding menu
                }
            }
            else {
                // A '%' in the reply means the request was refused, shown as the too-young message
                // rather than the generic error.
                if (refused) {
                    this.screenState = 9;  // Too young message
                }
                else {
                    this.screenState = 2;  // Error
                }
            }
        } catch (Exception e) {
            // Catches stream failures and number-format errors alike.
            this.screenState = 2;
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {}
        }
        
        // The worker forces an immediate paint so the new state shows without waiting for another
        // event.
        repaint();
        serviceRepaints();
    }

    /**
     * Send cancel or agree/reject request to server
     */
    private void sendRequest(int action) {
        // Credentials come from stored name records 17 and 18, and the dog id from score record
        // 38.
        String userId = HighScoreStore.getName(17);
        String password = HighScoreStore.getName(18);
        int dogId = HighScoreStore.getScore(38);
        InputStream stream = null;
        String param = null;
        
        // Cancel sends "4|8|user|pass|dogId"; otherwise the second field is 7 + action, so reject
        // (2) sends 9 and agree (3) sends 10, followed by the target from fields[2].
        if (action == 1) {
            // Cancel request
            param = "4|8|" + userId + "|" + password + "|" + dogId;
        } else {
            // Reject (action 2) or agree (action 3)
            StringBuffer sb = new StringBuffer();
            sb.append("5|").append(7 + action).append("|");
            sb.append(userId).append("|").append(password).append("|");
            sb.append(fields[2]).append("|");
            sb.append(dogId);
            param = sb.toString();
        }
        
        // A '$' terminator is appended before PetForm.transformText encodes the whole string, and
        // the result becomes the value of "param".
        param = "param=" + PetForm.transformText(param + "$");
        
        try {
            stream = QDogMIDlet.openResource(param);
            
            if (readConfirm(stream)) {
                // Success - show message then exit
                this.screenState = 7;
                repaint();
                serviceRepaints();
                
                // The one-second pause keeps the success message on screen before the display
                // changes.
                try { Thread.sleep(1000L); }
                catch (InterruptedException e) {}
                
                // The return skips the repaint at the end, since this canvas is no longer current.
                releaseResources();
                Display.getDisplay(QDogMIDlet.instance).setCurrent(MainMenuCanvas.getInstance());
                return;
            }
            else {
                // Error
                this.screenState = 2;
                repaint();
                serviceRepaints();
                
                try { Thread.sleep(1000L); }
                catch (InterruptedException e) {}
                
                // Return to options menu
                this.screenState = 1;
            }
        } catch (Exception e) {
            this.screenState = 2;
            repaint();
            serviceRepaints();
            
            try { Thread.sleep(1000L); }
            catch (InterruptedException ex) {}
            
            this.screenState = 1;
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {}
        }
        
        // Repaints the menu restored after the one-second error message.
        repaint();
        serviceRepaints();
    }

    /**
     * Parse dog data response after adopting a puppy
     * Updates all dog statistics in HighScoreStore
     */
    private static boolean parseDogData(InputStream stream) throws Exception {
        // Uses the same reply grammar as parseOwnerStatus but reads four fields: '~' means
        // failure, '|' starts the next field, a newline stops collecting until the next '|', and
        // '$' inside a field ends parsing. Example: "|12|3|4|5$" gives str 12, dex 3, itl 4, val
        // 5.
        int fieldIndex = 0;
        boolean inContent = false;
        StringBuffer[] fields = new StringBuffer[4];
        
        for (int i = 0; i < 4; i++) {
            fields[i] = new StringBuffer();
        }
        
        int ch;
        while ((ch = stream.read()) != -1) {
            if (ch == 0x7e) {  // '~'
                return false;
            }
            // The fieldIndex > 4 check only fires on the character after a fifth '|', so any text
            // after the fourth field is never stored.
            if (fieldIndex > 4 || (inContent && ch == 0x24)) {  // '$'
                break;
            }
            else if (ch == 0x7c) {  // '|'
                fieldIndex++;
                inContent = true;
            }
            else if (ch == 0xa) {
                inContent = false;
            }
            else if (inContent && fieldIndex < 5 && fieldIndex > 0) {
                // Characters before the first '|' are dropped because fieldIndex is still 0.
                fields[fieldIndex - 1].append((char) ch);
            }
        }
        
        // Parse dog stats: fields[0]=str, fields[1]=dex, fields[2]=itl, fields[3]=val
        int str = Integer.parseInt(fields[0].toString());
        // An empty or non-numeric field makes parseInt throw; adoptPuppy catches this and returns
        // to the adopt menu.
        int val = Integer.parseInt(fields[3].toString());
        int dex = Integer.parseInt(fields[1].toString());
        int itl = Integer.parseInt(fields[2].toString());
        
        // Current stats
        HighScoreStore.saveScore(13, str, "str");
        // The parsed stats go into records 13 to 16, in the order str, val, dex, itl.
        HighScoreStore.saveScore(14, val, "val");
        HighScoreStore.saveScore(15, dex, "dex");
        HighScoreStore.saveScore(16, itl, "itl");
        
        // Reset remaining records
        HighScoreStore.saveScore(36, 0, "");
        // The dog id in record 38 is cleared along with the sex, skill and experience records.
        HighScoreStore.saveScore(37, 0, "dogsex");
        HighScoreStore.saveScore(38, 0, "dogid");
        HighScoreStore.saveScore(8, 0, "skill0");
        HighScoreStore.saveScore(9, 0, "skill1");
        HighScoreStore.saveScore(10, 0, "skill2");
        HighScoreStore.saveScore(11, 0, "skill3");
        HighScoreStore.saveScore(12, 0, "skill4");
        HighScoreStore.saveScore(26, 0, "exp0");
        HighScoreStore.saveScore(27, 0, "exp1");
        HighScoreStore.saveScore(28, 0, "exp2");
        HighScoreStore.saveScore(29, 0, "exp3");
        HighScoreStore.saveScore(30, 0, "exp4");
        
        // Max stats = current * 10
        HighScoreStore.saveScore(39, str * 10, "maxstr");
        // Example: a str of 12 stores a max of 120.
        HighScoreStore.saveScore(40, val * 10, "maxval");
        HighScoreStore.saveScore(41, dex * 10, "maxdex");
        HighScoreStore.saveScore(42, itl * 10, "maxitl");
        
        return true;
    }

    /**
     * Request puppy adoption and store the new dog's stats
     */
    private void adoptPuppy() {
        InputStream stream = null;
        String userId = HighScoreStore.getName(17);
        String password = HighScoreStore.getName(18);
        int dogId = HighScoreStore.getScore(38);
        
        // The adopt request has the form "3|12|user|pass|dogId" and is encoded the same way as the
        // requests in sendRequest.
        String param = "3|12|" + userId + "|" + password + "|" + dogId;
        param = "param=" + PetForm.transformText(param + "$");
        
        try {
            stream = QDogMIDlet.openResource(param);
            
            if (parseDogData(stream)) {
                // Success - show message then exit to main menu
                this.screenState = 7;
                repaint();
                serviceRepaints();
                
                try { Thread.sleep(1000L); }
                catch (InterruptedException e) {}
                
                releaseResources();
                Display.getDisplay(QDogMIDlet.instance).setCurrent(MainMenuCanvas.getInstance());
                return;
            }
            else {
                // Error - return to adopt puppy menu
                this.screenState = 2;
                repaint();
                serviceRepaints();
                
                try { Thread.sleep(1000L); }
                catch (InterruptedException e) {}
                
                // On failure the screen returns to the adopt menu, not the breeding menu.
                this.screenState = 6;
            }
        } catch (Exception e) {
            this.screenState = 2;
            repaint();
            serviceRepaints();
            
            try { Thread.sleep(1000L); }
            catch (InterruptedException ex) {}
            
            this.screenState = 6;
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {}
        }
        
        repaint();
        serviceRepaints();
    }

    /**
     * Parse owner status response from server
     */
    private boolean parseOwnerStatus(InputStream stream) throws Exception {
        int fieldIndex = 0;
        boolean inContent = false;
        
        // A new array is built on every parse; only fields[0..2] receive characters, because
        // content is kept only while fieldIndex is between 1 and 3.
        fields = new StringBuffer[4];
        for (int i = 0; i < 4; i++) {
            fields[i] = new StringBuffer();
        }
        
        refused = false;
        int ch;
        
        while ((ch = stream.read()) != -1) {
            if (ch == 0x7e) {  // '~'
                return false;
            }
            // '%' marks the request as refused, so loadDogStatus shows the too-young message
            // instead of the generic error.
            if (ch == 0x25) {  // '%'
                // A '%' anywhere before parsing stops counts as a refusal, even after some fields
                // were read.
                refused = true;
                return false;
            }
            // Parsing stops at the first '$' inside a field, or on the character after a fourth
            // '|'.
            if (fieldIndex > 3 || (inContent && ch == 0x24)) {  // '$'
                break;
            }
            else if (ch == 0x7c) {  // '|'
                fieldIndex++;
                inContent = true;
            }
            else if (ch == 0xa) {
                inContent = false;
            }
            else if (inContent && fieldIndex < 4 && fieldIndex > 0) {
                fields[fieldIndex - 1].append((char) ch);
            }
        }
        // Returns true even if the stream ends without a '$', so fields may be partly filled.
        return true;
    }

    /**
     * Read confirmation response from stream
     */
    static boolean readConfirm(InputStream stream) throws Exception {
        // Scans the reply for a '|' followed directly by '1', and returns false on '~' or at end
        // of stream.
        int ch;
        while ((ch = stream.read()) != -1) {
            if (ch == 0x7e) {  // '~'
                return false;
            }
            // The extra read consumes the following byte, so in "|0|1" the "0" is skipped and the
            // next '|' then matches with "1"; an end-of-stream -1 cast to char never equals '1'.
            if (ch == 0x7c && (char) stream.read() == 49) {  // '|' followed by '1'
                return true;
            }
        }
        return false;
    }

    /**
     * Handle key presses
     */
    public final void keyPressed(int key) {
        // Key 0 or the -7 code leaves the screen, and -6 acts like FIRE.
        switch (key) {
            case KEY_NUM0:
            case -7:     // Back
                // Leaving is blocked on the success screen because the worker thread switches the
                // display itself after its pause.
                if (screenState == 7) {
                    return;
                }
                releaseResources();
                Display.getDisplay(QDogMIDlet.instance).setCurrent(MainMenuCanvas.getInstance());
                return;
            case -6:     // Soft key
                handleSelect();
                return;
        }
        
        // Other keys are mapped to game actions, and navigation only works in the breeding menu.
        switch (getGameAction(key)) {
            case Canvas.UP:
                if (screenState == 1) {
                    // Moving up from row 0 wraps to the last row, e.g. row 3 when optionCount is
                    // 4.
                    if (cursor <= 0) {
                        cursor = optionCount - 1;
                    } else {
                        cursor--;
                    }
                    repaint();
                    serviceRepaints();
                }
                break;
                
            case Canvas.DOWN:
                if (screenState == 1) {
                    // Moving down from the last row wraps to row 0.
                    if (cursor >= optionCount - 1) {
                        cursor = 0;
                    } else {
                        cursor++;
                    }
                    repaint();
                    serviceRepaints();
                }
                break;
                
            case Canvas.FIRE:
                handleSelect();
                break;
        }
    }

    /**
     * Handle menu selection
     */
    private void handleSelect() {
        // In state 6 the cursor stays at 0, because only state 1 moves it, so the adopt branch is
        // the one reached.
        if (screenState == 1 || screenState == 6) {
            switch (cursor) {
                case 0:
                    if (screenState == 6) {
                        // Adopt puppy
                        this.screenState = 8;
                        this.nextAction = 4;
                        new Thread(this).start();
                    } else {
                        // Apply for breeding - go to pet selection
                        releaseResources();
                        // Applying opens the pet selection form directly instead of starting a
                        // network thread.
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(new PetForm(0, 0));
                    }
                    break;
                    
                case 1:
                    // Cancel option (first pending item)
                    if (fields[1] != null && fields[1].toString().length() > 0) {
                        this.screenState = 3;
                        this.nextAction = 1;  // Cancel
                        new Thread(this).start();
                    }
                    else if (fields[2] != null && fields[2].toString().length() > 0) {
                        this.screenState = 4;
                        this.nextAction = 3;  // Agree
                        new Thread(this).start();
                    }
                    break;
                    
                case 2:
                    // Row 2 is agree when both items are pending (4 rows), and reject when only
                    // fields[2] is pending (3 rows).
                    if (fields[2] != null && fields[2].toString().length() > 0) {
                        if (fields[1] != null && fields[1].toString().length() > 0) {
                            this.screenState = 4;
                            this.nextAction = 3;  // Agree
                            new Thread(this).start();
                        }
                        else {
                            this.screenState = 5;
                            this.nextAction = 2;  // Reject
                            new Thread(this).start();
                        }
                    }
                    break;
                    
                case 3:
                    // Row 3 exists only when optionCount is 4, and it is always reject.
                    if (fields[2] != null && fields[2].toString().length() > 0) {
                        this.screenState = 5;
                        this.nextAction = 2;  // Reject
                        new Thread(this).start();
                    }
                    break;
            }
        }
    }

    /**
     * Background worker thread
     */
    public final void run() {
        // Each thread runs one action, chosen by the nextAction value set just before it was
        // started.
        switch (nextAction) {
            case 0:
                loadDogStatus();
                break;
            case 1:
                sendRequest(1);
                break;
            case 2:
                sendRequest(2);
                break;
            case 3:
                sendRequest(3);
                break;
            case 4:
                adoptPuppy();
                break;
        }
    }
}
