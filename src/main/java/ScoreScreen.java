/*
 * Runs three screens for the game canvas: a high-score board kept in RMS record stores, a settings
 * panel for volume, vibration and speed, and a paged help-text viewer. For the board, initStore
 * seeds or re-sorts a store through loadScoreTable and then fills records through readRecords.
 * paintRecords and currentRank read records, so it must be non-null before they run. Settings keys
 * move cursor and call adjustLevel, toggleVibrate or adjustDelay, and drawPanel redraws from
 * game.music and GameCanvas.frameDelay. Help pages go through loadPageText, readText and wrapText
 * into lines, which paintMenu draws; the on* methods are empty hooks called after each key
 * handler.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class ScoreScreen {

    /** 关联的 GameCanvas 实例 */
    public GameCanvas game;

    /** 排行榜记录数组：[0]=连击图案编码数组，[1]=分数字符串数组，已按分数降序排列 */
    public String[][] records = null;

    /** 排行榜 RecordStore 名称："SutraPHB" 或 "PassPHB" */
    public String recordName = "SutraPHB";

    /** 记录名中包含此片段时，才闪烁标出当局玩家所在行 */
    public String modeFilter = "Sutra";

    /** 当前选中的设置项索引：0=音量 1=振动 2=速度 */
    public byte cursor;

    /** 默认字体 */
    public Font font = Font.getDefaultFont();

    /** 说明文本按宽度换行后的行数组 */
    public String[] lines;

    /** 当前滚动偏移（显示的第一行的行索引） */
    public int scrollOffset;

    /** 说明文本行高（像素） */
    public int lineHeight = 20;

    /** 说明文本每页显示行数 */
    public int visibleLines = 9;

    /** 说明文本当前页：0=playway 1=balltype 2=unpuzzle */
    public byte page;

    /** 每行文本的可用宽度 */
    public int textWidth = GameCanvas.screenWidth - 25;

    /** 翻页箭头动画文本：前三个画在页码左侧，后三个画在右侧 */
    private String[] arrows = {"<", "<<", "<<<", ">", ">>", ">>>"};

    /** 翻页指示绘制位置 X */
    public final int arrowX = GameCanvas.screenWidth >> 1;

    /** 翻页指示绘制位置 Y */
    public final int arrowY = GameCanvas.screenHeight - 25;

    /** 翻页箭头动画帧 */
    public byte arrowFrame = 0;

    /**
     * 构造函数，绑定 GameCanvas 实例。
     *
     * @param g  GameCanvas 实例
     */
    public ScoreScreen(GameCanvas g){
        game = g;
    }

    /**
     * 初始化排行榜存储，加载并读取记录。
     */
    public final void initStore() {
        // Seeding must happen before reading, so a brand-new store already holds its ten default
        // rows when readRecords opens it; readRecords yields null if opening fails.
        loadScoreTable(recordName, null, null);
        records = readRecords(recordName);
    }

    /**
     * 根据当局玩家分数，计算在排行榜中的名次。
     *
     * @return 名次（1-based）
     */
    public final int currentRank(){
        // i counts stored scores strictly below the current score, and the rank is everything else
        // plus one. With the seeded scores 999, 888 … 000 and a current score of 500, five rows
        // (444 to 000) are lower, giving 10-5+1 = 6; a tie ranks below the stored score, and with
        // no current screen the rank is length+1.
        int i=0;
        if(game.currentScreen!=null){
            for (int idx = 0; idx < records[1].length; idx++) {
                if(game.currentScreen.score>Integer.parseInt(records[1][idx])) {
                    i++;
                }
            }
        }
        return records[1].length-i+1;
    }

    /**
     * 绘制排行榜：模式标题、每条记录的连击图案和分数。
     *
     * @param g  Graphics 上下文
     */
    public final void paintRecords(Graphics g){
        // Resets the clip to the whole screen so clipping left by earlier drawing does not cut off
        // the background.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(LoadScreen.imgChallengeBg, 0, 0, 0);

        //画模式切换
        int w = LoadScreen.imgSettings.getWidth()/2, h =  LoadScreen.imgSettings.getHeight()/12;
        // imgSettings is split into 2 columns and 12 rows, and both buttons use the second
        // column. The Sutra button uses row 0 when its board is shown and row 1 otherwise. The
        // Pass button always uses row 2.
        DrawUtil.drawClippedImage(g, ((GameCanvas.screenWidth-(w*2))>>1)-5, 10, w, h, -w, (recordName.equals("SutraPHB")?0:-h), LoadScreen.imgSettings);//Sutra mode
        DrawUtil.drawClippedImage(g, ((GameCanvas.screenWidth-(w*2))>>1)+w+5, 10, w, h, -w, -h*2, LoadScreen.imgSettings);//Pass mode
        // The marker shows on 3 of every 5 frames. It is an 8x12 cell of imgAD, taken from x 24
        // and drawn right of the Pass button when the Sutra board is shown, and from x 16 and
        // drawn left of the Sutra button otherwise.
        if(GameCanvas.frameCount%5<3)//当前模式标记
            DrawUtil.drawClippedImage(g, (recordName.equals("SutraPHB")?((GameCanvas.screenWidth-(w*2))>>1)+w*2+10:((GameCanvas.screenWidth-(w*2))>>1)-16), 12, 8, 12, (recordName.equals("SutraPHB")?-24:-16), 0, LoadScreen.imgAD);

        // imgFries is treated as 26 equal-width cells laid out in one row.
        w = LoadScreen.imgFries.getWidth()/26;
        h = LoadScreen.imgFries.getHeight();
        int bias = 0;
        // Rows are 25 pixels apart starting at y 35, in the descending order that loadScoreTable
        // leaves in the store.
        for (int idx = 0; idx < records[0].length; idx++) {
            String combo = records[0][idx];
            int score = Integer.parseInt(records[1][idx]);
            // A combo is a run of two-digit codes. Codes below 50 index a cell of imgFries.
            // Codes from 50 up index an 8-pixel cell of imgAD at (code-50)*8.
            for (int pos = 0; pos < combo.length()/2; pos++) {
                int num;
                // Only length/2 codes are read, so an odd trailing digit is ignored. The seed
                // combo for row 3, "58030303583", yields 58, 03, 03, 03, 58: code 58 draws the
                // imgAD cell at x 64 and 03 draws imgFries cell 3.
                if((num=Integer.parseInt(combo.substring(pos*2,(pos+1)*2)))<50)
                    DrawUtil.drawClippedImage(g, 20+pos*w, 35+idx*25, w, h, -num*w, 0, LoadScreen.imgFries);
                else
                    DrawUtil.drawClippedImage(g, 20+pos*w, 35+idx*25, 8, h, -(num-50)*8, 0, LoadScreen.imgAD);
            }
            DrawUtil.drawNumberRightToLeft(g, score, GameCanvas.screenWidth-25,37+idx*25, 7, 10, 0, LoadScreen.imgInfoBar);
            // Resets the clip after the score digits so the separator line below is not cut off.
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            //闪烁标出当局玩家分数所在的行
            if(game.currentScreen!=null){
                // nextScore is the score of the row above, which is higher because the list is
                // sorted descending; the top row uses MAX_VALUE. The current score's row is the
                // one with score <= current < nextScore, e.g. 900 falls on the 888 row under 999,
                // matching rank 2 from currentRank.
                int nextScore = Integer.MAX_VALUE;
                if(idx-1>=0)
                    nextScore = Integer.parseInt(records[1][idx-1]);
                // The blinking underline appears only when recordName contains modeFilter, so on
                // the Pass board every row gets a steady line.
                if(game.currentScreen.score>=score&&game.currentScreen.score<nextScore&&recordName.indexOf(modeFilter)!=-1){
                    g.setColor(0xffffef);
                    if(GameCanvas.frameCount%5<3)
                        g.drawLine(20, 1+35+(idx+1)*25-25+h, GameCanvas.screenWidth-20, 1+35+(idx+1)*25-25+h);
                }else{
                    g.setColor(0xffffef);
                    g.drawLine(20, 1+35+(idx+1)*25-25+h, GameCanvas.screenWidth-20, 1+35+(idx+1)*25-25+h);
                }
            }else{
                // Without a running game every row gets a steady line in a slightly different
                // colour.
                g.setColor(0xfff7ef);
                g.drawLine(20, 1+35+(idx+1)*25-25+h, GameCanvas.screenWidth-20, 1+35+(idx+1)*25-25+h);
            }
        }
    }

    /**
     * 写入一条排行榜记录（追加到末尾）。
     *
     * @param r      RecordStore 实例
     * @param combo  连击图案编码
     * @param p      分数字符串
     */
    public final void writeRecord(RecordStore r, String combo, String p){
        // A record is two modified-UTF strings, combo then score; readRecords and loadScoreTable
        // read them back in the same order. addRecord appends, so the store assigns the new record
        // ID. Errors are printed and not rethrown.
        try {
            ByteArrayOutputStream bytes=new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            stream.writeUTF(combo);
            stream.writeUTF(p);
            byte[] b = bytes.toByteArray();
            r.addRecord(b, 0, b.length);
            stream.close();
            bytes.close();
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * 在指定位置写入一条排行榜记录（覆盖写入，1-based 索引）。
     *
     * @param r      RecordStore 实例
     * @param combo  连击图案编码
     * @param p      分数字符串
     * @param i      写入位置（1-based）
     */
    public final void writeRecordAt(RecordStore r, String combo, String p, int i){
        // setRecord replaces the record whose RMS ID is i. IDs start at 1 in a new store, which is
        // why callers pass position+1; an ID that does not exist raises an exception that is
        // printed here.
        try {
            ByteArrayOutputStream bytes=new ByteArrayOutputStream();
            DataOutputStream stream=new DataOutputStream(bytes);
            stream.writeUTF(combo);
            stream.writeUTF(p);
            byte[] record=bytes.toByteArray();
            r.setRecord(i, record, 0, record.length);
            stream.close();
            bytes.close();
        }catch (Exception exception){
            exception.printStackTrace();
        }
    }
    /**
     * 加载排行榜：若为空则写入初始记录，若有新数据则覆盖第10名并重新排序。
     *
     * @param recordName  RecordStore 名称
     * @param combo       新记录的连击图案编码（可为 null）
     * @param p           新记录的分数字符串（可为 null）
     */
    public final void loadScoreTable(String recordName, String combo, String p){
        try {
            // Opening with create=true makes a missing store exist empty, which triggers the
            // seeding branch below.
            RecordStore r = RecordStore.openRecordStore(recordName, true);
            // Seeding writes ten rows: row idx gets combo "580"+idx+"0"+idx+"0"+idx+"58"+idx and
            // score digit 9-idx three times, so row 0 is "999" and row 9 is "000". On this branch
            // any combo passed in is not stored.
            if(r.getNumRecords() == 0)
                for (int idx = 0; idx < 10; idx++)
                    writeRecord(r, "580"+idx+"0"+idx+"0"+idx+"58"+idx, (9-idx)+""+(9-idx)+""+(9-idx));
            else if(combo!=null){
                //新记录覆盖第10名，再整体按分数降序重排
                writeRecordAt(r, combo, p, 10);
                // Both arrays are sized from the record count, and records are read by IDs 1..n.
                String[] allCombos, allPositives = new String[(allCombos = new String[r.getNumRecords()]).length];
                for (int idx = 0; idx < allPositives.length; idx++) {
                    DataInputStream record = toDataStream(r.getRecord(idx+1));
                    allCombos[idx] = record.readUTF();
                    allPositives[idx] = record.readUTF();
                    record.close();
                }
                // Swaps whenever a later score is larger, so each position ends up holding the
                // largest remaining score, giving descending order. Combos move with their scores
                // to keep pairs aligned, and equal scores are never swapped. A new 500 replacing
                // 000 among 999…111 lands at index 5.
                for (int idx = 0; idx < allPositives.length; idx++) {
                    for (int pos = idx; pos < allPositives.length; pos++) {
                        if(Integer.parseInt(allPositives[idx])<Integer.parseInt(allPositives[pos])){
                            String s = allPositives[idx];
                            allPositives[idx] = allPositives[pos];
                            allPositives[pos] = s;
                            s = allCombos[idx];
                            allCombos[idx] = allCombos[pos];
                            allCombos[pos] = s;
                        }
                    }
                }
                // Writes the sorted pairs back over IDs 1..n so readRecords returns them already
                // ordered.
                for (int idx = 0; idx < allCombos.length; idx++)
                    writeRecordAt(r, allCombos[idx], allPositives[idx], idx+1);
            }
            r.closeRecordStore();
        }catch (Exception exception){
            exception.printStackTrace();
        }
    }

    /**
     * 读取排行榜记录，返回格式为 String[2][n]（[0]=combo, [1]=p）。
     *
     * @param recordName  RecordStore 名称
     * @return  String[2][n] 二维数组，包含所有记录；打开失败时为 null
     */
    public final String[][] readRecords(String recordName){
        String[][] s = null;
        try {
            RecordStore r = RecordStore.openRecordStore(recordName, true);
            // The array is allocated before reading. If a read fails part way, the returned array
            // keeps nulls in the unread slots; if opening fails, null is returned.
            s = new String[2][r.getNumRecords()];
            for (int idx = 0; idx < r.getNumRecords(); idx++) {
                DataInputStream record = toDataStream(r.getRecord(idx+1));
                s[0][idx] = record.readUTF();
                s[1][idx] = record.readUTF();
            }
            r.closeRecordStore();
        }catch (Exception exception){
            exception.printStackTrace();
        }return s;
    }
    /**
     * 将字节数组转换为 DataInputStream
     *
     * @param record  字节数组
     * @return  DataInputStream 对象
     */
    public final DataInputStream toDataStream(byte[] record){
        return new DataInputStream(new ByteArrayInputStream(record));
    }
    /**
     * 绘制设置面板（背景 + 设置项图标 + 选项值）。
     *
     * @param g            Graphics 上下文
     * @param x            面板 X 坐标
     * @param y            面板 Y 坐标
     * @param colorInside  选中项背景色
     * @param showBorder   是否先填充面板底色
     */
    public final void drawPanel(Graphics g,int x,int y, int colorInside,boolean showBorder){
        // Images are loaded lazily from the same resource pack by index, once each.
        if(LoadScreen.settingsImage==null)
            LoadScreen.settingsImage = LoadScreen.instance.loadImage("/img/img.toyeeb", 21);
        if(LoadScreen.imgYellowFrame==null)
            LoadScreen.imgYellowFrame = LoadScreen.instance.loadImage("/img/img.toyeeb", 25);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // settingsImage is four equal rows: rows 0 to 2 are the icons for volume, vibration and
        // speed. Row 3 is split in halves, the left used for on and the right for off.
        int w=LoadScreen.settingsImage.getWidth(), h = LoadScreen.settingsImage.getHeight()/4;
        if(showBorder){
            g.setColor(0xfcd6e4);
            g.fillRect(x-6, y-8, 65, 80);
        }
        g.setColor(colorInside);
        // The highlight bar follows cursor, and rows are 25 pixels apart to match the icons.
        g.fillRect(x-5, y+25*cursor-1, 64, 16);
        DrawUtil.drawFrame(g, x-6, y-8, 65, 80, 0xf249b0, LoadScreen.imgYellowFrame);
        for (int idx = 0; idx < 3; idx++) {
            DrawUtil.drawClippedImage(g, x, y+idx*25, w, h, 0, -h*idx, LoadScreen.settingsImage);
            // Divider lines are drawn only between rows, so the third row gets none.
            if(idx<2)
                g.drawRect(x-4, y+idx*25+h/2*3, 60, 2);
        }
        // With sound on, the bar shows level/20 filled cells; with sound off, the off half of row
        // 3 is drawn instead.
        if(game.music.soundOn)
            drawBar(g, game.music.volume.getLevel(), 20, x+w+5, y+0);
        else
            DrawUtil.drawClippedImage(g, x+w+10, y+0, w/2, h, -w/2-1, -h*3, LoadScreen.settingsImage);
        DrawUtil.drawClippedImage(g, x+w+10, y+25, w/2, h, game.music.vibrateOn?0:-w/2-1, -h*3, LoadScreen.settingsImage);
        // Maps frameDelay's range [-25, 20] to 55..10, so the bar shows 5 cells at -25, 3 at 0 and
        // 1 at 20; a lower delay shows more cells.
        drawBar(g, Math.abs(GameCanvas.frameDelay-30), 10, x+w+5, y+50);
    }

    /**
     * 绘制进度条（最多5格）。
     *
     * @param g     Graphics 上下文
     * @param value 进度数值
     * @param max   每格对应的数值
     * @param x     绘制 X
     * @param y     绘制 Y
     */
    public final void drawBar(Graphics g, int value, int max, int x, int y){
        // Draws five 4-pixel slots on a white 20x11 background and fills slot idx when value/max
        // >= idx+1. The filled count is the integer quotient capped at 5, e.g. volume 60 with max
        // 20 fills 3.
        g.setColor(0xffffff);
        g.fillRect(x, y+1, 20, 10+1);
        for (int idx = 0; idx < 5; idx++) {
            g.setColor(0xe6a7e8);
            g.drawRect(x+idx*4, y+1, 4, 11);
            if(value/max>=idx+1){
                g.setColor(0xff0000);
                g.fillRect(x+2+idx*4, y+3, 1, 8);
            }
        }
    }

    /**
     * 调整音量，音量降到0时关闭声音，关闭状态下提高则重新开启。
     *
     * @param way  方向：0=降低, 非0=提高
     */
    public final void adjustLevel(int way){
        switch(way){
            // Lowering works only while a player exists. When the new level reaches 0 or less,
            // playback stops and soundOn is cleared, so the panel switches to the off icon.
            case 0:if(game.music.player!=null){
                    int l = game.music.volume.getLevel();
                    game.music.volume.setLevel(l-20);
                    if(l-20<=0){
                        game.music.stop();
                        game.music.soundOn = false;
                    }
                }break;
            // Raising with no player starts playback, with argument 1 when game.menu is null and 0
            // otherwise, and sets the level to 20. Otherwise it adds 20 only if the result stays
            // at or below 100, so 100 stays 100.
            default:if(game.music.player==null){
                game.music.play((byte)(game.menu==null?1:0));
                game.music.soundOn = true;
                game.music.volume.setLevel(20);
            }else{
                int l = game.music.volume.getLevel();
                if(l+20<=100)
                    game.music.volume.setLevel(l+20);
            }break;
        }
    }

    /**
     * 切换设置震动。
     */
    public final void toggleVibrate(){
        game.music.vibrateOn = !game.music.vibrateOn;
        if(game.music.vibrateOn){
            // Display.vibrate takes milliseconds; the short buzz happens only when vibration is
            // switched on.
            ThisMIDlet.instance.display.vibrate(500);
        }
    }

    /**
     * 调整 GameCanvas 的帧延迟，超出 [-25, 20] 时撤销本次调整。
     *
     * @param direction  调整量
     */
    public final void adjustDelay(int direction){
        // The change is applied first and undone if it leaves [-25, 20], so repeated presses stop
        // at the ends; handleKey steps by 5.
        GameCanvas.frameDelay+=direction;
        if(GameCanvas.frameDelay>20||GameCanvas.frameDelay<-25){
            GameCanvas.frameDelay-=direction;
        }
    }

    /**
     * 处理设置界面的按键输入。
     *
     * @param keyCode  按键码
     */
    public final void handleKey(int keyCode){
        // 50, 52, 53, 54 and 56 are the MIDP key codes for keypad 2, 4, 5, 6 and 8. The first two
        // groups do the same thing: raise volume, toggle vibration, or lower the delay by 5. The
        // third group does the opposite for volume and delay.
        switch (keyCode) {
            case -5:
            case -6:
            case 53:switch(cursor){
                case 0:adjustLevel(1);break;
                case 1:toggleVibrate();break;
                case 2:adjustDelay(-5);break;
            }return;
            case -4:
            case 54:switch(cursor){
                case 0:adjustLevel(1);break;
                case 1:toggleVibrate();break;
                case 2:adjustDelay(-5);break;
            }return;
            case -3:
            case 52:switch(cursor){
                case 0:adjustLevel(0);break;
                case 1:toggleVibrate();break;
                case 2:adjustDelay(5);break;
            }return;
            case -2:
            // Moves to the next setting and wraps from 2 back to 0; the key at 410 moves back and
            // wraps from 0 to 2.
            case 56:cursor=(++cursor)>2?(byte)0:cursor;return;
            case -1:
            case 50:cursor=(--cursor)<0?(byte)2:cursor;return;
            // The hook runs before cursor is reset, so an override still sees the setting that was
            // selected.
            case -7:onKey(keyCode);cursor = 0;return;
        }
    }

    /**
     * 子类扩展：设置界面按下 -7 键时调用。
     */
    public void onKey(int keyCode){}

    /**
     * 绘制游戏说明文档菜单：背景、分页文本列表和翻页箭头。
     *
     * @param g  Graphics 上下文
     */
    public final void paintMenu(Graphics g){
        // Lazily loads the background and the two icon strips that drawTextList uses on page 1.
        if(LoadScreen.imgChallengeBg==null)
            LoadScreen.imgChallengeBg = LoadScreen.instance.loadImage("/img/img.toyeeb", 3);
        if(LoadScreen.imgUnfilled==null)
            LoadScreen.imgUnfilled = LoadScreen.instance.loadImage("/img/img.toyeeb", 4);
        if(LoadScreen.imgLucky==null)
            LoadScreen.imgLucky = LoadScreen.instance.loadImage("/img/img.toyeeb",27);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(LoadScreen.imgChallengeBg, 0, 0, 0);

        // Layout is recomputed on every paint from the current font. For example, a 16-pixel font
        // gives lineHeight 18, and a 320-pixel screen gives (320-40)/18 = 15 visible lines.
        // handleMenuKey's scroll limit uses this value.
        textWidth = GameCanvas.screenWidth-25;
        lineHeight = g.getFont().getHeight()+2;
        visibleLines = (GameCanvas.screenHeight-40)/lineHeight;
        // lines must already be filled by loadPageText. With valign 1 the block is shifted up half
        // a page, so it is centred around mid-screen.
        drawTextList(g, lines, visibleLines, lineHeight, 15, GameCanvas.screenHeight/2-10, 0, 1, scrollOffset);

        paintPager(g);
    }

    /**
     * 绘制翻页箭头和当前页码指示。
     *
     * @param g  Graphics 上下文
     */
    public final void paintPager(Graphics g){
        // arrowFrame advances every third frame and cycles 0, 1, 2, picking "<", "<<", "<<<" on
        // the left and the matching ">" strings on the right.
        if(GameCanvas.frameCount%3==0)
            arrowFrame=(byte) (++arrowFrame%3);
        // The left arrows move further left as they lengthen, by one "<" width per frame, so their
        // right end stays put next to the page number.
        DrawUtil.drawOutlinedText(g, arrows[arrowFrame], arrowX-stringWidth("宽")-stringWidth(arrows[0])*arrowFrame, arrowY, 0xff06fe, 0xffffff, 0);
        DrawUtil.drawOutlinedText(g, arrows[arrowFrame+3], arrowX+stringWidth("宽"), arrowY, 0xff06fe, 0xffffff, 0);
        DrawUtil.drawOutlinedText(g, (page+1)+"", arrowX, arrowY, 0xff06fe, 0xffffff, 0);
    }

    /**
     * 处理说明文档菜单的按键输入。
     *
     * @param keyCode  按键码
     */
    public final void handleMenuKey(int keyCode){
        switch (keyCode) {
            case -4:
            // Turning the page wraps 2 to 0 and 0 to 2, resets scrolling to the top, and reloads
            // lines for the new page.
            case 54:page=(++page)>2?(byte)0:page;scrollOffset = 0;loadPageText();break;
            case -3:
            case 52:page=(--page)<0?(byte)2:page;scrollOffset = 0;loadPageText();break;
            case -2:
            // The offset is incremented and then taken back if the last page would run past the
            // end. With 20 lines and 15 visible, the offset stops at 5.
            case 56:scrollOffset = ++scrollOffset+visibleLines>lines.length?scrollOffset-1:scrollOffset;break;
            case -1:
            case 50:scrollOffset = --scrollOffset<0?0:scrollOffset;break;
        }onMenuKey(keyCode);
    }

    /**
     * 根据当前 page 重新读取说明文本并换行到 lines 数组。
     */
    public final void loadPageText(){
        switch (page) {
            // Each case drops the old array before reading the new text. A page outside 0 to 2
            // keeps the current lines.
            case 0:lines = null;lines = wrapText(readText("/text/playway.txt"),textWidth,font);break;
            case 1:lines = null;lines = wrapText(readText("/text/balltype.txt"),textWidth,font);break;
            case 2:lines = null;lines = wrapText(readText("/text/unpuzzle.txt"),textWidth,font);break;
            default:break;
        }
    }

    /**
     * 子类扩展：在 handleMenuKey 之后调用，用于子类额外处理说明文档菜单按键。
     */
    public void onMenuKey(int keyCode){}

    /**
     * 绘制带滚动条的文本列表（分页显示）。
     *
     * @param g         Graphics 上下文
     * @param content   文本内容数组
     * @param menuCount 每页显示行数
     * @param textDis   行间距（像素）
     * @param x         绘制 X 坐标
     * @param y         绘制 Y 坐标
     * @param align     水平对齐：0=左对齐, 1=水平居中
     * @param valign    纵向偏移：0=不偏移, 1=上移半页, 2=上移整页
     * @param idx       当前滚动行索引
     */
    public final void drawTextList(Graphics g, String content[], int menuCount, int textDis, int x, int y, int align, int valign, int idx){
        // Scrollbar height is the visible block's height minus the gap after the last line's
        // glyphs. arrayY holds the three vertical offsets that valign selects.
        int height=menuCount*textDis-(textDis-(font.getHeight()-4));
        int sumRow = content.length;
        int arrayY[]={0, -textDis*menuCount>>1, 0-textDis*menuCount};
        for (int i = 0; i < menuCount; i++) {
            if(i+idx<sumRow){
                DrawUtil.drawOutlinedText(g, content[i+idx], x, y+textDis*i+arrayY[valign], 0xff06fe, 0xffffff, align);
                // On page 1 two 14-pixel icons go below each line, chosen by the absolute line
                // number i+idx. They are skipped below the last visible row unless every line fits
                // on screen.
                if(page==1&&(i+1<menuCount||menuCount==sumRow)){
                    DrawUtil.drawClippedImage(g, x+stringWidth("宽")*2+3, y+textDis*(i+1)+2+arrayY[valign], 14, 14, -(i+idx)*14, 0, LoadScreen.imgUnfilled);
                    DrawUtil.drawClippedImage(g, x+stringWidth("宽")*4+stringWidth(" ")*7+5, y+textDis*(i+1)+2+arrayY[valign], 14, 14, -(i+idx)*14, 0, LoadScreen.imgLucky);
                }
                g.setColor(0xffffef);
                // The underline starts half the text width to the left when align is 1, matching
                // centred text.
                g.drawLine((x-stringWidth(content[i+idx])*align/2), y+font.getHeight()+textDis*i+arrayY[valign], (x-stringWidth(content[i+idx])*align/2)+stringWidth(content[i+idx]), y+font.getHeight()+textDis*i+arrayY[valign]);
            }
        }if(sumRow>menuCount){
            if(align==1) x-=textWidth/2;
            drawScrollBar(g, x+textWidth+2, y+arrayY[valign]+2, height, menuCount, sumRow, idx);
        }
    }
    /**
     * 绘制竖直滚动条：背景槽、滑块和边框。
     */
    public final void drawScrollBar(Graphics g, int x, int y, int barHeight, int menuCount, int sumRow, int idx){
        g.setColor(0xaba6a6);g.fillRect(x, y+2, 4, barHeight);
        // Thumb top is barHeight*idx/sumRow and its length is barHeight*menuCount/sumRow. With
        // barHeight 100, 20 rows, 15 visible and idx 5, the thumb spans 25 to 100.
        g.setColor (0xffffff);g.fillRect(x+1, y+2+(barHeight*idx)/sumRow, 3, barHeight - (barHeight*(sumRow-menuCount))/sumRow);
        g.setColor (0xff06fe);g.drawRect(x, y+2-1, 4, barHeight+1);//ScrollBar Frame Color
    }
    public final int stringWidth(String txt){return font.stringWidth(txt);}

    /**
     * 将文本按指定最大宽度换行处理，返回行数组。
     *
     * @param src       原始文本
     * @param maxWidth  每行最大像素宽度
     * @param font      用于测量文字宽度的字体
     * @return  换行后的字符串数组，失败返回 null
     */
    public final String[] wrapText(String src,int maxWidth,Font font){
        Vector<String> strings=new Vector<String>();
        String[] strs;
        strs = null;
        String s=src;
        int x = 0,lineCount=0,y=0,l=s.length(), wd=0,space=0,rowLength=0;//wd是当前截取段的像素宽度
        try{
            // Splits at each '\n' or at the last character. On '\r' the index skips ahead, so the
            // end index i-1 below leaves the '\r' of a CRLF pair out of the paragraph. A leading
            // space is dropped.
            for (int i = 0; i < s.length(); i++) {
                if(s.charAt(i)=='\r')
                    i++;
                if(s.charAt(i)=='\n'||i==l-1){
                    if(s.charAt(x)==' ')x++;
                    //第一行额外跳过开头一个字符
                    if(++lineCount==1)x++;
                    String sub=s.substring(x, s.charAt(i)=='\n'?i-1:i+1);
                    rowLength=sub.length();

                    // Greedy fit: measures the first rowLength characters, and on overflow shrinks
                    // by the overflow divided by the width of one CJK glyph, or by 1 when that is
                    // 0. Example: maxWidth 215 with 12-pixel glyphs and 30 characters (360 pixels)
                    // gives 18 (216, still too wide), then 17 (204), which is emitted. The
                    // remainder loops until empty. space stays 0.
                    while(sub.equals("")==false){
                        if((wd=font.substringWidth(sub, 0, rowLength))>maxWidth+space){
                            int rechange=(wd-(maxWidth+space))/font.stringWidth("长");
                            if(rechange>0)
                                rowLength-=rechange;
                            else
                                rowLength--;
                            continue;
                        }strings.addElement(sub.substring(0, rowLength));
                        rowLength=(sub=sub.substring(rowLength, sub.length())).length();
                    }x=i+1;
                }
            }strs=new String[strings.size()];
            for (int i = 0; i < strs.length; i++) {
                strs[i] =strings.elementAt(i);
            }return strs;
        }catch(Exception e){
            System.out.println("Load_getAllLines error.........." + e);
        }return strs;
    }
    public final String readText(String path){
        String s = null;
        InputStream inputStream = null;
        try {
            // The path is resolved from the jar root. A missing resource gives a null stream, the
            // next call throws, and the catch returns null.
            inputStream = this.getClass().getResourceAsStream(path);
            // available() is taken as the full resource size, and readFully fills the buffer.
            // The bytes are decoded as UTF-8, and on failure null is returned.
            byte[] b = new byte[inputStream.available()];
            new DataInputStream(inputStream).readFully(b);
            inputStream.close();
            s = new String(b,"UTF-8");
        }catch (Exception e) {
            e.printStackTrace();
        }return s;
    }

    /**
     * 处理模式切换按键：在 "SutraPHB" 与 "PassPHB" 两个排行榜间切换。
     *
     * @param keyCode  按键码
     */
    public final void handleModeKey(int keyCode){
        // Right keys switch from Sutra to Pass and left keys switch back, reloading records
        // through initStore. Pressing toward the board already shown changes nothing, but
        // onModeKey still runs.
        switch (keyCode) {
            case -4:
            case 54:if(recordName.equals("SutraPHB")){
                recordName = "PassPHB";
                initStore();
            }
                break;
            case -3:
            case 52:if(recordName.equals("PassPHB")){
                recordName = "SutraPHB";
                initStore();
            }
            break;
        }onModeKey(keyCode);
    }
    /**
     * 子类扩展：在 handleModeKey 之后调用。
     */
    public void onModeKey(int keyCode){}
}
