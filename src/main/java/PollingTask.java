/**
 * Polls the payment dialog every 20 ms while its running flag holds. It passes each newly pressed
 * key code to PayManager.onTimer once and 0 on the other ticks. The loop ends after finish clears
 * running.
 */
final class PollingTask
        implements Runnable
{
    private final PayManager owner;

    PollingTask(PayManager payManager)
    {
        this.owner = payManager;
    }

    public final void run()
    {
        while (PayManager.getGameState(this.owner).running)
        {
            DialogBox dialog = PayManager.getGameState(this.owner);
            int key = 0;
            if (dialog.lastKey != dialog.pending)
            {
                dialog.pending = dialog.lastKey;
                dialog.lastKey = 0;
                key = dialog.pending;
            }
            PayManager.onTimer(this.owner, key);
            try
            {
                Thread.sleep(20L);
            }
            catch (InterruptedException ignored) {}
        }
    }
}
