/**
 * Runs a background thread that, every 65 ms, drains a ring buffer of byte commands and dispatches
 * them to GameView: command 1 calls onCommand with pendingIndex when that is not negative, and
 * command 2 calls onUpdate. Other callers add commands through enqueue, while start launches the
 * polling loop; enqueue and dequeue share queue, head and tail under the class lock.
 */
final class EventPump
    implements Runnable
{
    private static Thread thread;
    private static byte pendingCommand;
    private static byte[] queue;
    private static byte head;
    private static byte tail;
    private static boolean busy;
    public static int pendingIndex;
    
    public static void start()
    {
        thread = new Thread(new EventPump());
        thread.start();
    }
    
    public final void run()
    {
        // Polls while thread is non-null; the sleep below paces each pass.
        for (; thread != null; ) {
            if (!busy) {
                busy = true;
                // Drains every waiting command in one pass; dequeue returns -1 for an empty queue,
                // so -1 cannot serve as a command.
                for (pendingCommand = dequeue(); pendingCommand != -1; pendingCommand = dequeue()) {
                    
                    switch (pendingCommand) {
                        case 1:
                            if (pendingIndex >= 0)
                                GameView.onCommand(pendingIndex);
                            break;
                        case 2:
                            GameView.onUpdate();
                    }
                }
                busy = false;
            }
            try {
                Thread.sleep(65L);
            } catch (Exception e) {
                
            }
        }
    }
    
    public static synchronized void enqueue(byte command)
    {
        // Skip a command equal to the last one still waiting in the queue.
        if (queue[tail] == command && head != tail) {
            
            return;
        }
        // Kept so that a full queue can roll tail back.
        byte last = tail;
        if (++tail == queue.length)
            tail = 0;
        // A full queue drops the new command and keeps the nine that wait.
        if (tail == head) {
            tail = last;
            return;
        }
        queue[tail] = command;
    }
    
    /**
     * head marks the slot last read, so it advances before reading; with ten slots at most nine
     * commands wait.
     */
    private static synchronized byte dequeue()
    {
        if (head == tail) {
            return -1;
        }
        if (++head == queue.length)
            head = 0;
        return queue[head];
    }
    
    static  {
        pendingCommand = -1;
        queue = new byte[10];
        pendingIndex = -1;
    }
}
