
/**
 * Receives the payment outcome for MainCanvas. onStart marks the screen purchased and repaints it.
 * onStop clears trialExpired, saves progress, resets the ad countdown to 300 and calls stopAdTimer
 * with false. For game states 21 and 31 it also prepares a battle and sets the game state to 11.
 */
final class ScreenCallback
        implements Lifecycle
{
    private MainCanvas screen;
    public final void onStart()
    {
        screen.purchased = true;
        screen.repaint();
    }

    public final void onStop()
    {
        this.screen.trialExpired = false;
        this.screen.saveProgress();
        MainCanvas.resetAdCountdown(this.screen,300);
        MainCanvas.stopAdTimer(this.screen, false);
        switch (FightGame.gameState)
        {
            case 21:
                this.screen.clearAllImages();
                this.screen.prepareBattle();
                MainCanvas.getGame(this.screen).setGameState((byte)11);
                return;
            case 31:
                this.screen.resetSession();
                this.screen.prepareBattle();
                MainCanvas.getGame(this.screen).setGameState((byte)11);
        }
    }

    ScreenCallback(MainCanvas s) {
        this.screen = s;
    }
}
