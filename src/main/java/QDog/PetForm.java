/*
 * Builds one of seven forms chosen by mode and acts on its commands: a numeric ID request, a gift
 * of gems, an account retrieval, the dog's name and sex, help text, a rename and a message. Forms
 * that contact the server start this object as a thread. run builds a '|'-separated request from
 * the fields and HighScoreStore records 17 and 18, and bit-flips it with transformText. It then
 * reads the reply and shows an alert that leads to the next screen. A retrieval reply passes
 * through readRows and storeDogs into DogGameCanvas's dog list, and the ready flag lets only one
 * request thread run at a time.
 */
package QDog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class PetForm extends Form implements CommandListener, Runnable {
    private TextField inputField;
    private TextField detailField;
    private Alert alert = new Alert(null);
    /**
     * False while a request thread runs; run sets it back at the end, and the Back paths of modes
     * 0 to 2 set it too.
     */
    private boolean ready = true;
    /**
     * Picks the form built and how commandAction and backScreen behave; 0 to 6 are handled.
     */
    private int mode;
    private int option;
    /**
     * The gem index, 0 to 3, that mode 1 gives away; its count is record 19 + gem.
     */
    private int gem;
    private Command primaryCommand = null;
    private Command backCommand = null;
    String[] sexOptions = new String[] { "公", "母" };
    ChoiceGroup sexChoice;
    /**
     * Mode 4 reads this at index option. Entries 0 to 5 are mini-game help, 6 is the general help
     * and 7 is the about text. Options 6 and 7 return to DogGameCanvas screen 0, and the rest
     * return to the mini-game menu.
     */
    public static String[] helpTexts=new String[] {
    	" 按4,5,6键躲避障碍物。",
    	" 按4,5,6键找出有破绽的分身，必须在规定的时间内完成。",
    	" 按数字键选择狗藏身的叶子。",
    	" 按5键变成木头，躲避飞镖，注意维持变身的时间是有限的。",
    	" 按数字键根据演示的顺序结手印。",
    	" 四个小游戏随机出现。",
    	"游戏帮助： 通过小游戏提高小狗的能力。选择开始游戏直接进入小游戏菜单，选择我的Qdog可以使用游戏中的辅助功能。 手机访问WAP站:" +
    		" wap.petgame.example，电脑访问WEB站: www.petgame.example可使用Q狗全部功能，并获得有关Q狗的详细资料。 客服：" + 
    		" 000-00000000 service@publisher.example 发行：示例发行商(www.publisher.example)",
    	"关于: 示例发行商代理发行。发行商网站：http://www.publisher.example；客服电话：000-00000000"
    };
    /**
     * Which request run sends: 1 from mode 0, 2 from mode 1, 3 from mode 2 and 5 from mode 6.
     */
    public int requestType;
    /**
     * Set by isValidName and shown in the name field when a mode 5 name is refused.
     */
    private String errorMessage;

    /**
     * A mode outside 0 to 6 builds an empty form with no commands.
     */
    public PetForm(int mode, int option) {
        // Every form starts untitled; the mode decides its items and commands.
        super(null);
        this.errorMessage = "";
        
        this.mode = mode;
        this.option = option;
        
        switch(mode){
        case 0:
        {
        	// Only digits can be typed, up to 10 of them.
        	this.inputField = new TextField("", "", 10, TextField.NUMERIC);
            this.primaryCommand = new Command("提交", Command.SCREEN, 1);
            this.backCommand = new Command("返回", Command.BACK, 1);
            
            this.inputField.setLabel("对方狗ID");
            this.inputField.setPreferredSize(120, 32);
            this.append(this.inputField);
            
            this.addCommand(this.primaryCommand);
            this.addCommand(this.backCommand);
        }
        	break;
        case 1:
        {
        	this.primaryCommand = new Command("转赠", Command.SCREEN, 1);
            this.backCommand = new Command("返回", Command.BACK, 1);
            
            // The user ID accepts any text up to 10 characters, the amount only digits.
            this.inputField = new TextField("", "", 10, TextField.ANY);
            this.detailField = new TextField("", "", 10, TextField.NUMERIC);
            this.inputField.setLabel("用户ID");
            this.inputField.setPreferredSize(120, 32);
            this.detailField.setLabel("数量");
            this.detailField.setPreferredSize(120, 32);
            
            this.append(this.inputField);
            this.append(this.detailField);
            this.addCommand(this.primaryCommand);
            this.addCommand(this.backCommand);
        }
        	break;
        case 2:
        {
        	this.inputField = new TextField("", "", 10, TextField.ANY);
            this.detailField = new TextField("", "", 10, TextField.PASSWORD);
            this.primaryCommand = new Command("提交", Command.SCREEN, 1);
            this.backCommand = new Command("返回", Command.BACK, 1);
            this.inputField.setLabel("用户ID");
            this.inputField.setPreferredSize(120, 32);
            this.detailField.setLabel("密码");
            this.detailField.setPreferredSize(120, 32);
            
            this.append(this.inputField);
            this.append(this.detailField);
            this.addCommand(this.primaryCommand);
            this.addCommand(this.backCommand);
        }
        	break;
        case 3:
        {
        	this.inputField = new TextField("", "", 10, TextField.ANY);
       	 	this.primaryCommand = new Command("确定", Command.SCREEN, 1);
       	     this.backCommand = new Command("返回", Command.BACK, 1);
       	 	
       	 	// The selected index, where 0 is the first option, is stored as is in record 37.
       	 	this.sexChoice = new ChoiceGroup("请选择性别", Choice.EXCLUSIVE, this.sexOptions, null);
       	 	
       	 	this.inputField.setLabel("请输入狗名");
       	 	this.inputField.setPreferredSize(120, 32);
       	 	
       	 	this.append(this.inputField);
       	 	this.append(this.sexChoice);
       	 	this.addCommand(this.primaryCommand);
       	 	this.addCommand(this.backCommand);
        }
       	 	break;
        case 4:
        {
        	this.backCommand = new Command("返回", Command.BACK, 1);
        	// option must index helpTexts, 0 to 7.
        	this.append(PetForm.helpTexts[option]);
        	this.addCommand(this.backCommand);
        }
        	break;
        case 5:
        {
		this.inputField = new TextField("", "", 10, TextField.ANY);
       	 this.primaryCommand = new Command("确定", Command.SCREEN, 1);
        this.backCommand = new Command("返回", Command.BACK, 1);
       	 	
       	 this.inputField.setLabel("请输入狗名");
	
	        this.append(this.inputField);
	        this.addCommand(this.primaryCommand);
	        this.addCommand(this.backCommand);
        }
	        	break;
        case 6:
        {
			// The recipient field starts with a preset text that commandAction also restores when
			// the field is emptied.
			this.inputField = new TextField("对方用户ID", "Q狗论坛", 10, TextField.ANY);
	       	 	this.detailField = new TextField("邮件内容", "", 100, TextField.ANY);
	       	 this.primaryCommand = new Command("发送", Command.SCREEN, 1);
	        this.backCommand = new Command("返回", Command.BACK, 1);
		
		        this.append(this.inputField);
	    	    this.append(this.detailField);
	    	    this.addCommand(this.primaryCommand);
	    	    this.addCommand(this.backCommand);
        }
		        	break;
		  default:
			  break;          	            	
        }
        // The listener is set for every mode, including the empty default form.
        this.setCommandListener(this);
    }

    /**
     * The give-gems form (mode 1) keeps the gem chosen on the goods screen; the count held is read
     * from its record when the gift is sent. option is 0.
     */
    public PetForm(int mode, int gem, int held) {
        this(mode, 0);
        this.gem = gem;
    }

    /**
     * Called on each command path that leaves the form; the form keeps no usable fields after it.
     */
    private void releaseFields() {
        this.primaryCommand = null;
        this.backCommand = null;
        this.alert = null;
        this.inputField = null;
        this.detailField = null;
        this.sexOptions = null;
        this.sexChoice = null;
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        switch(this.mode) {
        case 0:
        	if(cmd == this.backCommand) {
        		this.ready = true;
        		this.releaseFields();
                Display.getDisplay(QDogMIDlet.instance).setCurrent(MainMenuCanvas.getInstance());
                return;
            } else if(cmd == this.primaryCommand){
                String input=this.inputField.getString();
                // An empty ID does nothing.
                if(input.length() <= 0) return;
                
                this.alert.setType(AlertType.INFO);
                // The alert stays until another screen replaces it.
                this.alert.setTimeout(Alert.FOREVER);
                this.alert.setString("申请中，请稍候...");
                
                // While a request runs, a second press neither starts another thread nor shows the
                // alert again.
                if(this.ready) {
                	this.requestType = 1;
                    this.ready = false;
                    
                    // setCurrent with the alert and this form shows the alert over the form; run
                    // replaces it when the reply is in.
                    Display.getDisplay(QDogMIDlet.instance).setCurrent(this.alert, this);
                    new Thread(this).start();
                }
            }
        	break;
        case 1:
        	if(cmd == this.backCommand) {
        		this.ready = true;
        		this.releaseFields();
                Display.getDisplay(QDogMIDlet.instance).setCurrent(DogGameCanvas.getInstance(10));
                return;
            } else if(cmd == this.primaryCommand){
            	String userID = this.inputField.getString();
                String number = this.detailField.getString();
                // Both the recipient and the amount are required; the amount is parsed only after
                // a confirmed gift, in run.
                if(userID.length() <= 0 || number.length() <= 0) return;
                
                this.alert.setType(AlertType.INFO);
                this.alert.setTimeout(Alert.FOREVER);
            	this.alert.setString("转赠中，请稍候...");
            	
            	if(this.ready) {
            		this.requestType = 2;
            		this.ready = false;
            		
            		Display.getDisplay(QDogMIDlet.instance).setCurrent(this.alert, this);
            		new Thread(this).start();
            	}
            }
        	break;
        case 2:
        	if(cmd == this.backCommand) {
        		this.ready = true;
        		this.releaseFields();
        		// Back leads where backScreen does: with an account and a saved dog name it opens
        		// screen 2, otherwise screen 1.
        		if(DogGameCanvas.hasAccount()) {
        			if(HighScoreStore.getScore(36) != 1) {
        				Display.getDisplay(QDogMIDlet.instance).setCurrent(DogGameCanvas.getInstance(1));
        				return;
        			}
        			
        			Display.getDisplay(QDogMIDlet.instance).setCurrent(DogGameCanvas.getInstance(2));
        			return;
        		}
            	Display.getDisplay(QDogMIDlet.instance).setCurrent(DogGameCanvas.getInstance(1));
        	  } else if(cmd == this.primaryCommand){
                String userID = this.inputField.getString();
                String password = this.detailField.getString();
                if(userID.length() > 0 && password.length() > 0) {
                    this.alert.setType(AlertType.INFO);
                    this.alert.setTimeout(Alert.FOREVER);
                    this.alert.setString("登录中，请稍候...");
                        
                    if(this.ready) {
                    	this.requestType = 3;
                        this.ready = false;
                        
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(this.alert, this);
                        new Thread(this).start();
                    }
                }
        	  }
        	break;
        case 3:
        	if(cmd == this.backCommand) {
        		this.releaseFields();
            Display.getDisplay(QDogMIDlet.instance).setCurrent(MainMenuCanvas.getInstance());  
        	  } else if(cmd == this.primaryCommand){
                String name = this.inputField.getString();
                if(name.length()<=0) return;
                
                int sexIndex = this.sexChoice.getSelectedIndex();
                // Record 36 gets score 1 and the dog name, marking the name as set; record 37 gets
                // the sex index under a fixed label.
                HighScoreStore.saveScore(36, 1, name);
                HighScoreStore.saveScore(37, sexIndex, "dogsex");
                
                this.releaseFields();
                Display.getDisplay(QDogMIDlet.instance).setCurrent(DogGameCanvas.getInstance(2));
        }
        	break;
        // Any command leaves the help form, Back being the only one it has.
        case 4:
        	if(this.option==6 || this.option==7) {
       	 		this.releaseFields();
       	 		Display.getDisplay(QDogMIDlet.instance).setCurrent(DogGameCanvas.getInstance(0));
       	 		return;
       	 	 } 	
       	 	this.releaseFields();
	       	 Display.getDisplay(QDogMIDlet.instance).setCurrent(ModeSelectCanvas.getInstance());
        break;
        case 5:
        	if(cmd == this.backCommand) {
        		this.releaseFields();
            	Display.getDisplay(QDogMIDlet.instance).setCurrent(DogGameCanvas.getInstance(2));
        	} else if(cmd == this.primaryCommand){
            String name = this.inputField.getString();
            
            // A refused name is replaced in the field by the error text, and nothing is saved.
            if(!this.isValidName(name)){
           	 this.inputField.setString(this.errorMessage);
           	 return;
            }
           	 HighScoreStore.saveScore(36, 1, name);
           	 
           	 this.releaseFields();
           	 Display.getDisplay(QDogMIDlet.instance).setCurrent(DogGameCanvas.getInstance(2));
        }
        break;
        case 6:
        	if(cmd == this.backCommand) {
        		this.releaseFields();
        		Display.getDisplay(QDogMIDlet.instance).setCurrent(DogGameCanvas.getInstance(6));
        	} else if(cmd == this.primaryCommand){
        		String recipient = this.inputField.getString();
        		String content = this.detailField.getString();
        		
        		// An emptied recipient is refilled with the preset text and the send goes on with
        		// it.
        		if(recipient.length() <= 0) this.inputField.setString("Q狗论坛");
        		if(content.length() <= 0) return;
        		
                this.alert.setType(AlertType.INFO);
                this.alert.setTimeout(Alert.FOREVER);                	
        	    this.alert.setString("发送中，请稍候...");
        	    
        	    if(this.ready) {
        	    	this.requestType = 5;
                this.ready = false;
                
                Display.getDisplay(QDogMIDlet.instance).setCurrent(this.alert, this);
                new Thread(this).start();
        	    }
        	}
       	 break;
        default:
        	break;
        }      
    }
    
    /**
     * The request thread: sends the request that requestType names, shows the result in the alert
     * and then the screen that the form's Back leads to.
     */
    public final void run() {
        // The stored ID and password are read for every request, though a retrieval sends the
        // typed ones instead.
        String user = HighScoreStore.getName(17);
        String password = HighScoreStore.getName(18);
        String request = null;
        switch(this.requestType) {
        case 1:
            // The first number is the count of fields after it: 5 here for 11, ID, password, typed
            // ID and record 38's score.
            request = "5|11|" + user + "|" + password + "|" + this.inputField.getString() + "|" + HighScoreStore.getScore(38);
            break;
        case 2:
            // Seven fields follow: 13, ID, password, recipient, gem index, amount and the count
            // held in record 19 + gem, for example record 21 for gem 2.
            request = "7|13|" + user + "|" + password + "|" + this.inputField.getString() + "|" + this.gem + "|" + this.detailField.getString() + "|" + HighScoreStore.getScore(19 + this.gem);
            break;
        case 3:
            request = "3|14|" + this.inputField.getString() + "|" + this.detailField.getString();
            break;
        case 5:
            request = "5|15|" + user + "|" + password + "|" + this.inputField.getString() + "|" + this.detailField.getString();
            break;
        default:
            break;
        }
        boolean done = false;
        Displayable next = null;
        InputStream stream = null;
        try {
            // A '$' marks the end of the request before it is bit-flipped; any exception,
            // including a parse failure, leaves done false.
            stream = QDogMIDlet.openResource("param=" + transformText(request + "$"));
            if(this.requestType == 3) {
                next = this.storeDogs(readRows(stream));
                done = next != null;
            } else {
                done = DogCareCanvas.readConfirm(stream);
            }
        } catch(Exception e) {
        } finally {
            // The stream is closed on success and failure alike.
            DogGameCanvas.closeQuietly(stream);
        }
        // The amount given is subtracted only after the server confirmed: gem 2 with 10 held and 3
        // given saves 7 in record 21, labelled Goods3.
        if(done && this.requestType == 2) {
            int count = Integer.parseInt(this.detailField.getString());
            HighScoreStore.saveScore(19 + this.gem, HighScoreStore.getScore(19 + this.gem) - count, "Goods" + (this.gem + 1));
        }
        // ready is reset before the alert so a new request can start once the form is back.
        this.ready = true;
        this.alert.setString(done ? "操作成功！" : "操作失败！");
        // The result alert closes itself after 2000 ms and then shows the next screen: the dog
        // list after a retrieval, otherwise the screen Back leads to.
        this.alert.setTimeout(2000);
        Display.getDisplay(QDogMIDlet.instance).setCurrent(this.alert, next != null ? next : this.backScreen());
    }

    /**
     * A retrieved account: records 17 and 18 take its ID and password, and its dogs become
     * DogGameCanvas's dog list, which is returned to show. Null when the reply was refused.
     */
    private Displayable storeDogs(Vector rows) {
        // A refused reply gives null and nothing is stored.
        if(rows == null) return null;
        Vector dogs = new Vector();
        for(int i = 0; i < rows.size(); ++i) {
            // Each row needs the name and 20 integers in this order; a short row or a bad number
            // throws, which run reports as failure before records 17 and 18 change.
            String[] f = (String[]) rows.elementAt(i);
            DogRecord dog = new DogRecord();
            dog.name = f[0];
            dog.str = Integer.parseInt(f[1]);
            dog.val = Integer.parseInt(f[2]);
            dog.dex = Integer.parseInt(f[3]);
            dog.itl = Integer.parseInt(f[4]);
            dog.dogId = Integer.parseInt(f[5]);
            dog.sex = Integer.parseInt(f[6]);
            dog.maxStr = Integer.parseInt(f[7]);
            dog.maxVal = Integer.parseInt(f[8]);
            dog.maxDex = Integer.parseInt(f[9]);
            dog.maxItl = Integer.parseInt(f[10]);
            dog.skill0 = Integer.parseInt(f[11]);
            dog.skill1 = Integer.parseInt(f[12]);
            dog.skill2 = Integer.parseInt(f[13]);
            dog.skill3 = Integer.parseInt(f[14]);
            dog.skill4 = Integer.parseInt(f[15]);
            dog.exp0 = Integer.parseInt(f[16]);
            dog.exp1 = Integer.parseInt(f[17]);
            dog.exp2 = Integer.parseInt(f[18]);
            dog.exp3 = Integer.parseInt(f[19]);
            dog.exp4 = Integer.parseInt(f[20]);
            dogs.addElement(dog);
        }
        // The account is saved only after every row parsed, each record with score 0.
        HighScoreStore.saveScore(17, 0, this.inputField.getString());
        HighScoreStore.saveScore(18, 0, this.detailField.getString());
        DogGameCanvas.dogList = dogs;
        return DogGameCanvas.getInstance(7);
    }

    /**
     * Reads a reply of lines "|a|b|...", UTF-8, into one array of fields a line. Null when the
     * reply holds '~', the refusal.
     */
    static Vector readRows(InputStream stream) throws IOException {
        // Characters are read one at a time; '\n' or the end of the stream ends a line.
        InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
        Vector rows = new Vector();
        StringBuffer line = new StringBuffer();
        int ch;
        do {
            ch = reader.read();
            // A '~' anywhere, even inside a line, refuses the whole reply.
            if(ch == '~') return null;
            if(ch != '\n' && ch != -1) {
                line.append((char) ch);
            } else {
                // Lines not starting with '|', empty ones included, are skipped; a last line
                // without '\n' is still kept when the stream ends.
                if(line.length() > 0 && line.charAt(0) == '|') rows.addElement(splitFields(line.toString()));
                line.setLength(0);
            }
        } while(ch != -1);
        return rows;
    }

    // The fields of a line "|a|b|...", the leading '|' dropped.
    private static String[] splitFields(String line) {
        Vector fields = new Vector();
        // Starting at 1 skips the leading '|'. For "|a|b" the loop gives "a" then "b"; for "|a|"
        // it gives "a" and an empty last field.
        int start = 1;
        int end;
        do {
            end = line.indexOf('|', start);
            fields.addElement(line.substring(start, end < 0 ? line.length() : end));
            start = end + 1;
        } while(end >= 0);
        String[] row = new String[fields.size()];
        fields.copyInto(row);
        return row;
    }

    /**
     * The screen that the form's Back command leads to.
     */
    private Displayable backScreen() {
        // Mode 0 and any other mode fall through to the main menu; mode 2 needs both an account
        // and record 36 set to 1 for screen 2.
        switch(this.mode) {
        case 1:
            return DogGameCanvas.getInstance(10);
        case 2:
            if(DogGameCanvas.hasAccount() && HighScoreStore.getScore(36) == 1) {
                return DogGameCanvas.getInstance(2);
            }
            return DogGameCanvas.getInstance(1);
        case 6:
            return DogGameCanvas.getInstance(6);
        default:
            return MainMenuCanvas.getInstance();
        }
    }

    /**
     * Rejects an empty name or one holding any character that isInvalidChar flags, leaving the
     * reason in errorMessage; a valid name clears it.
     */
    private boolean isValidName(String name) {
    	int i;
        if(name.length() <= 0) {
        	this.errorMessage = "名字不能为空";
            return false;
        }
        for(i = 0; i < name.length(); ++i) {
        	if(isInvalidChar(name.charAt(i))) {
        		this.errorMessage = "名字不能含有无效符号";
        		return false;
        	}
        }
        this.errorMessage = "";
        return true;
    }

    private static boolean isInvalidChar(char ch) {
    	// The set includes space and '|', '$' and '~', which run and readRows use as field
    	// separator, end mark and refusal mark.
    	if(ch == '@' || ch == '$' || ch == '%' || ch == '^' || ch == '&' || ch == '|' || ch == ' ' || 
    	    ch == '<' || ch == '>' || ch == '?' || ch == '/' || ch == '~' || ch == '`' || ch == '#') {
    		return true;
    	}
    	return false;
    }

    // Flips bits 0 and 2 of every character, keeping the other bits.
    public static String transformText(String text) {
    	StringBuffer buffer = new StringBuffer();
        for(int i = 0; i < text.length(); ++i) {
        	char ch = text.charAt(i);
            // ~ch flips every bit and & 5 keeps only bits 0 and 2 of that; the other bits come
            // from ch & 0xfffa. For 'a', 0x61, the result is 0x64, 'd', and applying it again
            // gives 'a' back.
            char flipped = (char)~ch;
            flipped &= 5;
            buffer.append((char)(flipped | (ch & 0xfffa)));
        }
        return buffer.toString();
    }
}
