/*
 * Renders lines of the book on a full screen with bitmap fonts and handles keys. Three threads
 * share its fields: the render thread redraws at most every 200 ms when needsRedraw is set,
 * ScrollThread repeats held direction keys through handleGameAction, and ClockThread redraws the
 * clock each second. Scrolling only moves position and sets needsRedraw; renderPage reads text
 * through BookReader.charAt from position, records pageEnd and firstLine, and saves the position.
 * clockMode 0 hides the clock strip, 1 puts it on top and other positive values at the bottom.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class ReaderCanvas extends GameCanvas implements Runnable
{
    /**
     * Text index of the first character drawn at the top of the page.
     */
    public int position;
    public Thread renderThread;
    public ScrollThread scroller;
    public Graphics graphics;
    /**
     * Text index just past the last line drawn; page down jumps straight here.
     */
    public int pageEnd;
    public int linesPerPage;
    public long lastTick;
    public boolean needsRedraw;
    public boolean stopped = false;
    public boolean paused = false;
    public int clockMode;
    public int clockY;
    public int textTop;
    public BookReader app;
    public BitmapFont textFont, clockFont;
    public String clockText;
    /**
     * First line of the last rendered page after mapCyrillicString; NewBookmarkForm offers it as
     * the default name.
     */
    public String firstLine;
    public String searchText;
    public ClockThread clockThread = new ClockThread();

    public final class ClockThread extends Thread
    {
        public long lastTick;
        public boolean stopped;
        
        public final void stopClock()
        {
            stopped = true;
        }
        
        public final void run()
        {
            while (!stopped)
            {
                // Polls the time and yields in between, redrawing the clock once a second while it
                // is shown.
                if ((System.currentTimeMillis() - lastTick) >= 1000)
                {
                    lastTick = System.currentTimeMillis();
                    if (clockMode > 0)
                    {
                        drawClock();
                    }
                }
                else
                {
                    Thread.yield();
                }
            }
        }
    }
    
    private void updateLayout()
    {       
        // Example: screen height 320, text font 16 high and clock font 20 high give 18 lines with
        // the clock and 20 without; in mode 1 text starts 20 pixels down with the clock at y 0,
        // otherwise the clock sits at y 300.
        textTop = clockMode == 1 ? clockFont.height : 0;
        linesPerPage = 
            clockMode > 0 
                ? (app.screenHeight - clockFont.height) / textFont.height
                : app.screenHeight / textFont.height;
        clockY = 
            clockMode == 1
                ? 0
                : (app.screenHeight - clockFont.height);
        needsRedraw = true;
    }
    
    public ReaderCanvas(BookReader parent)
    {
        super(false);
        this.setFullScreenMode(true);
        
        renderThread = new Thread(this);
        scroller = new ScrollThread(this);
        
        clockText = new String();
        firstLine = new String();
        
        app = parent;
        graphics = this.getGraphics();
        clockMode = app.clockDefault;
        
        // Both fonts must load before updateLayout, which divides by and offsets with their
        // heights.
        textFont = new BitmapFont("/fonts/default");
        clockFont = new BitmapFont("/fonts/clock");        
        updateLayout();
    }
    
    public final void startThreads()
    {
        renderThread.start();
        scroller.startThread();
        clockThread.start();
    }
    
    public final void stopThreads()
    {
        scroller.terminate();
        clockThread.stopClock();
        stopped = true;
    }
    
    public final void drawClock()
    {
        StringBuffer timeString = new StringBuffer();
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);
        
        if (hours < 10)
        {
            timeString.append('0');
        }
        timeString.append(hours);

        timeString.append('\n');
        
        if (minutes < 10)
        {
            timeString.append('0');
        }
        timeString.append(minutes);
        
        // Цифры переводим в индексы глифов шрифта часов
        // Разрыв строки не трогаем :)
        for (int i = 0; i < timeString.length(); i++)
        {            
            // Only digits are above space here: '0' to '9' minus 0x30 become clock-font glyph
            // indices 0 to 9, so 09:05 becomes the codes 0, 9, newline, 0, 5.
            if (timeString.charAt(i) > 0x20)
            {
                timeString.setCharAt(i, (char)(timeString.charAt(i) - 0x30));
            }
        }
        
        clockText = timeString.toString();
        clockFont.drawString(graphics, 0, clockY, clockText);
        this.flushGraphics();
    }
    
    public final void renderPage()
    {
        graphics.setColor(app.backgroundColor);
        graphics.fillRect(0, 0, app.screenWidth, app.screenHeight);
        
        int p = position;
        app.endOfText = false;
        
        for (int i = 0; i < linesPerPage; i++)
        {   
            StringBuffer line = new StringBuffer();
            char ch;
            // Reads up to the next newline, which is consumed but not drawn; once charAt flags the
            // end, each remaining line is drawn empty.
            while (!app.endOfText && (ch = app.charAt(p++)) != '\n')
            {   
                line.append(ch);
            }
            
            if (i == 0)
            {
                firstLine = ByteUtils.mapCyrillicString(line.toString());
            }
            
            textFont.drawString(graphics, 0, i * textFont.height + textTop, line.toString());
        }
        
        pageEnd = p;
        if (clockMode > 0)
        {
            graphics.setColor(0xCCE4FF);
            graphics.fillRect(0, clockY, app.screenWidth, (clockY + clockFont.height));
            drawClock();
            
            int clockLength = clockFont.stringWidth(clockText);
            int progressScale = app.screenWidth - clockLength;
            // Example: width 240 and a clock 30 wide leave 210 pixels; with textLength 100000,
            // position 50000 and 1000 characters on the page, the bar starts 105 pixels in and its
            // length of 2 is raised to the 3-pixel minimum.
            int progressLength = progressScale * (p - position) / app.textLength;
            int progressStart = progressScale * position / app.textLength;
            if (progressLength < 3) 
            {
                progressLength = 3;
            }
            
            graphics.setColor(0xFF0000);
            graphics.fillRect(clockLength + progressStart, clockY, progressLength, clockFont.height);
        }
        
        flushGraphics();

        // Saved on every render, so the store follows the last page drawn.
        app.saveOffset();
        needsRedraw = false;
    }
    
    public final void scrollUp(int lines)
    {
        app.endOfText = false;
        int c = position;
        int i = 0;
        // Needs lines + 1 newlines because the first one found ends the line just above position.
        // Example: in "ab\ncd\nef" with position 6, one line up passes the newlines at 5 and 2,
        // leaves c at 1 and sets position to 3, the start of "cd". Reaching the text start sets
        // endOfText with c at -2, so position becomes 0.
        while (i < lines + 1 && !app.endOfText)
        {
            if (app.charAt(c--) == '\n')
            {
                i++;
            }
        }
        
        position = c + 2;
        needsRedraw = true;
    }
    
    public final void scrollDown(int lines)
    {
        app.endOfText = false;
        int c = position;
        int i = 0;
        // Position ends just after the lines-th newline, the start of the line that many lines
        // down.
        while (i < lines && !app.endOfText)
        {
            if (app.charAt(c++) == '\n')
            {
                i++;
            }
        }
        
        position = c;
        needsRedraw = true;
    }
    
    /**
     * Ищет текст со строки ниже верхней строки экрана
     * @param text искомый текст
     * @return true, если текст найден
     */
    public final boolean search(String text)
    {
        searchText = text;
        int p = position;
        // Skips the rest of the top line so a repeated search finds the next match rather than the
        // one already at the top.
        while (p < app.textLength && app.charAt(p++) != '\n')
        {
        }
        
        while (p < app.textLength)
        {
            int lineStart = p;
            StringBuffer line = new StringBuffer();
            char ch;
            while (p < app.textLength && (ch = app.charAt(p++)) != '\n')
            {
                // Characters pass through mapCyrillicChar before matching, so the search text is
                // compared against that mapped form.
                line.append(ByteUtils.mapCyrillicChar(ch));
            }
            
            if (line.toString().indexOf(text) >= 0)
            {
                // A hit moves the found line to the top and renders at once rather than waiting
                // for the render thread.
                position = lineStart;
                renderPage();
                return true;
            }
        }
        // When nothing matches, position is left unchanged.
        return false;
    }
    
    public final void handleAction(int action)
    {
        // Action codes come from the config: 0 to 2 move up by a line, half a page or a page, 3 to
        // 5 move down by the same amounts, and other codes do nothing; down moves are skipped
        // while endOfText is still set from the last scan.
        switch (action)
        {
            case 0: // Строка вверх
                if (position <= 0) return;
                scrollUp(1);
                needsRedraw = true;
                break;
            case 1: // Пол-экрана вверх
                if (position <= 0) return;
                scrollUp(linesPerPage / 2);
                needsRedraw = true;
                break;
            case 2: // Экран вверх
                if (position == 0) return;
                scrollUp(linesPerPage);
                needsRedraw = true;
                break;
            case 3: // Строка вниз
                if (app.endOfText) return;
                scrollDown(1);
                needsRedraw = true;
                break;
            case 4: // Пол-экрана вниз
                if (app.endOfText) return;
                scrollDown(linesPerPage / 2);
                needsRedraw = true;
                break;
            case 5: // Экран вниз
                if (app.endOfText) return;
                position = pageEnd;
                needsRedraw = true;
                break;
        }
    }

    public final void handleGameAction(int keyCode)
    {
        switch (getGameAction(keyCode))
        {
            case Canvas.UP:
                handleAction(app.upAction);
                break;
            case Canvas.DOWN:
                handleAction(app.downAction);
                break;
            case Canvas.LEFT:
                handleAction(app.leftAction);
                break;
            case Canvas.RIGHT:
                handleAction(app.rightAction);
                break;
        }
    }
    
    public final void keyPressed(int keyCode)
    {
        int gameAction = this.getGameAction(keyCode);

        // menuKey or the 0 key opens the main menu, 5 or Fire toggles the clock between hidden and
        // clockDefault, and * repeats the last search; any other key goes to the scroll thread as
        // the held key.
        if (keyCode == app.menuKey || keyCode == Canvas.KEY_NUM0)
        {
            new MainMenu(this);
        }
        else if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE)
        {
            clockMode = clockMode == 0 ? app.clockDefault : 0;
            updateLayout();
        }
        else if (keyCode == Canvas.KEY_STAR && searchText != null)
        {
            search(searchText);
        }
        else
        {
            scroller.setHeldKey(keyCode);
        }
    }
    
    public final void keyReleased(int keyCode)
    {
        // Nothing to do when no key is held.
        if (scroller.heldKey == 0) return;
        
        // Остановить прокрутку
        if (scroller.ticks > 0)
        {
            scroller.stopScroll();
            scroller.thread.interrupt(); // прервать паузу перед повтором
            return;
        }

        // Разрешить один шаг
        scroller.tickLimit = 1;
    }
    
    public final void run() 
    {
        lastTick = System.currentTimeMillis();
        while (!stopped)
        {
            // Renders at most once per 200 ms, and only after something has set needsRedraw.
            if ((System.currentTimeMillis() - lastTick) >= 200)
            {
                lastTick = System.currentTimeMillis();
                if (paused || !needsRedraw) continue;
                renderPage();
            }
            else
            {
                Thread.yield();
            }
        }
    }
}
