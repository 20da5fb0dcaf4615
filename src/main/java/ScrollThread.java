/**
 * Repeats the action of a held key on its own thread: while heldKey is set it calls
 * canvas.handleGameAction, waits 1000 ms after the first step and 200 ms after each later one, and
 * stops after tickLimit steps when tickLimit is positive. ReaderCanvas sets heldKey on press and,
 * on release, either clears it or sets tickLimit to 1.
 */
public final class ScrollThread implements Runnable
{
    public int heldKey = 0;
    public boolean stopped = false;
    public Thread thread;
    public int ticks;
    public int tickLimit;
    public ReaderCanvas canvas;
    
    public ScrollThread(ReaderCanvas canvas)
    {
        this.canvas = canvas;
        thread = new Thread(this);
    }
    
    public final void startThread()
    {
        thread.start();
    }    
    
    public final void setHeldKey(int keyCode)
    {
        heldKey = keyCode;
        // Zero means no step limit, so a new press repeats until released.
        tickLimit = 0;
    }
    
    public final void stopScroll()
    {
        heldKey = 0;
    }
    
    public final void terminate()
    {
        stopped = true;
    }
    
    public final void run()
    {
        boolean first = true;
        ticks = 0;
        while (!stopped)
        {
            if (heldKey == 0)
            {
                ticks = 0;
                first = true;
                // Idles with yield and resets first so the next press gets the long initial delay.
                Thread.yield();
                continue;
            }
            
            canvas.handleGameAction(heldKey);
            ticks++;
            
            if (tickLimit > 0 && ticks >= tickLimit)
            {
                stopScroll();
            }
            
            // keyReleased interrupts this sleep to end a delay early; the exception is ignored and
            // the loop checks heldKey again.
            try
            {
                if (first && heldKey != 0)
                {
                    Thread.sleep(1000);
                }
                else if (heldKey != 0)
                {
                    Thread.sleep(200); // повтор не чаще отрисовки
                }
            }
            catch (InterruptedException ignoreEx) {}
            
            first = false;
        }
    }
}
