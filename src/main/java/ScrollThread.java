public final class ScrollThread implements Runnable
{
    public int speed = 0;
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
    
    public final void setSpeed(int value)
    {
        speed = value;
        tickLimit = 0;
    }
    
    public final void stopScroll()
    {
        speed = 0;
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
            if (speed == 0)
            {
                ticks = 0;
                first = true;
                Thread.yield();
                continue;
            }
            
            canvas.handleGameAction(speed);
            ticks++;
            
            if (tickLimit > 0 && ticks >= tickLimit)
            {
                stopScroll();
            }
            
            try
            {
                if (first && speed != 0)
                {
                    Thread.sleep(1000);
                }
                else if (speed != 0)
                {
                    Thread.sleep(200); // повтор не чаще отрисовки
                }
            }
            catch (InterruptedException ignoreEx) {}
            
            first = false;
        }
    }
}
