/*
 * Runs an activation dialog and reports its outcome through a Lifecycle callback. startPayment
 * shows a DialogBox on a GameScreen and starts two threads: one for the screen and one PollingTask
 * that feeds key codes to onTimer every 20 ms. onTimer sends the left and right keys (swapped when
 * mirrored) to checkActivation or handleDone. checkActivation requests payUrl over HTTP through
 * activate, which sorts the reply by the codes it contains. finish stops the dialog, calls onStart
 * when paid or onStop otherwise, restores the previous screen and clears Settings.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class PayManager
{
    private Display display;
    private Settings settings;
    private DialogBox gameState;
    private Lifecycle payCallback;
    private HttpRequest httpClient;
    /**
     * Compared with settings.payMode in activate to choose the success message.
     */
    private int mode = 1;
    /**
     * Static, so one flow is shared by all instances until finish resets it to 0.
     */
    private static int paymentStarted = 0;
    private int counter;

    public PayManager(int dummy)
    {
        this.counter = 0;
        System.out.println("Xjoyes V2.0.4IMG");
        this.settings = new Settings();
        // Overrides the payMode of 0 that the Settings constructor sets.
        this.settings.payMode = 1;
    }

    public final void startPayment(Display targetDisplay, Displayable returnScreen, int feeCode, int feeType, String payInfo,
                                   Lifecycle callback, String payUrl, boolean confirm, int width, int height, int left,
                                   int top)
    {
        DialogBox dialog;
        // When the library is switched off, the caller is told to proceed at once, with no dialog
        // and no network call.
        if (!this.settings.open)
        {
            callback.onStart();
            return;
        }
        // A call made while a flow is already running is ignored.
        if (paymentStarted == 0)
        {
            paymentStarted = 1;
            this.display = targetDisplay;
            this.settings.displayable = returnScreen;
            this.payCallback = callback;
            // getParam takes the manifest value when present, otherwise the argument, and cuts off
            // the text up to the first colon.
            this.settings.payUrl = this.settings.getParam("$lib_pay_URL$:", "pay_url", payUrl, true);
            System.out.println("pay url:" + this.settings.payUrl);
            dialog = new DialogBox(width, height,
                                   this.settings.getParam("$lib_pay_Info$:", "pay_url", payInfo == null ? "" : payInfo, true),
                                   0);
            try
            {
                // If the image cannot be loaded, the dialog is shown without a background.
                dialog.background = Image.createImage("/com/hyjy/lib/bg.png");
            }
            catch (Exception ignored) {}
            // onTimer compares incoming key codes with keyLeft and keyRight.
            dialog.keyLeft = -6;
            dialog.keyRight = -7;
            dialog.mirrored = false;
            dialog.selection = this.settings.payMode;
            dialog.keyUp = -1;
            dialog.keyDown = -2;
            // Must be set before PollingTask starts, because its run loop reads gameState straight
            // away.
            this.gameState = dialog;
            GameScreen screen = new GameScreen(this.gameState);
            new Thread(screen).start();
            this.display.setCurrent(screen);
            new Thread(new PollingTask(this)).start();
        }
    }

    public final boolean isOpen()
    {
        boolean open = this.settings.open;
        return true;
    }

    private void finish()
    {
        // Clearing running ends the PollingTask loop. finish itself runs on that thread, called
        // through onTimer.
        this.gameState.running = false;
        System.gc();
        paymentStarted = 0;
        if (this.payCallback != null) {
            if (this.settings.paid) {
                this.payCallback.onStart();
            } else {
                this.payCallback.onStop();
            }
        }
        if (this.settings.displayable != null) {
            this.display.setCurrent(this.settings.displayable);
        }
        // Runs last, because the line above still reads settings.displayable and clear sets it to
        // null.
        this.settings.clear();
    }

    private void checkActivation()
    {
        // Mode 2 is the success screen, so a press closes the flow. Modes 0 and 3 (first prompt
        // and failure) run an attempt, which lets a failed attempt be retried.
        switch (this.gameState.mode)
        {
        case 2:
            finish();
            break;
        case 0:
        case 3:
            // A fresh log per attempt keeps the debug text limited to this try.
            this.settings.log = new StringBuffer();
            this.gameState.setContent(1, "游戏联网激活中，请耐心等待...", null);
            // Blocks the polling thread during the HTTP request; the dialog shows mode 1
            // meanwhile.
            this.settings.paid = activate();
            this.gameState.barOffset = 0;
            if (this.settings.paid) {
                this.gameState.setContent(2, this.settings.getMessageWithLog(), null);
            } else {
                this.gameState.setContent(3, this.settings.getMessageWithLog(), null);
            }
            break;
        }
    }

    /**
     * The other key leaves from the prompt or failure screen. finish then reports according to
     * settings.paid.
     */
    private void handleDone()
    {
        switch (this.gameState.mode)
        {
        case 0:
            finish();
            break;
        case 3:
            finish();
            break;
        }
    }

    private boolean activate()
    {
        boolean result = false;
        String response = null;
        this.settings.appendLog("url:" + this.settings.payUrl);
        try
        {
            String url = this.settings.payUrl;
            HttpFetcher fetcher = new HttpFetcher();
            this.httpClient = new HttpRequest(0);
            this.httpClient.setUrl(url);
            fetcher.fetch(this.httpClient);
            // The reply text is taken from the client's charset field after fetch.
            response = this.httpClient.charset;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            this.settings.message = "激活失败，请检查网络设置后尝试重新激活!";
            this.settings.appendLog("err :" + e.getMessage());
            return false;
        }
        this.settings.appendLog("info:" + response);
        // The checks run in order, so a reply containing both 1300 and 1874 counts as success.
        if ((response == null) || (response.indexOf("<?xml") != -1)) {
            this.settings.message = "激活失败，请检查网络设置后尝试重新激活。";
        } else if ((response.indexOf("1300") > -1) || (response.indexOf("1301") > -1)) {
            if (response.indexOf("1300") > -1)
            {
                // The message is set only when payMode is 1 (this.mode) or 0; any other payMode
                // keeps the earlier message.
                if (this.settings.payMode == this.mode) {
                    this.settings.message = "激活成功，请继续游戏。";
                }
                if (this.settings.payMode == 0) {
                    this.settings.message = "激活成功，请继续游戏";
                }
                // Level 0, so the record is written even outside debug.
                this.settings.saveRecord(this.settings.code1300, "1300", 0);
            }
            else
            {
                this.settings.saveRecord(this.settings.code1301, "1301", 0);
                if (this.settings.payMode == this.mode) {
                    this.settings.message = "激活成功，本次激活不扣费，请继续游戏。";
                }
                if (this.settings.payMode == 0) {
                    this.settings.message = "激活成功，本次激活不扣费，请继续游戏。";
                }
            }
            // The code0 record is written on 1300, or on 1301 when debug is on.
            if ((this.settings.debug) || (response.indexOf("1300") > -1)) {
                this.settings.saveRecord(this.settings.code0, "0", 0);
            }
            result = true;
            GameFlags.enabled = true;
        } else if (response.indexOf("1874") > -1) {
            this.settings.message = "对不起,您的电话卡不支持此项服务。";
        } else if ((response.indexOf("1323") > -1) || (response.indexOf("1316") > -1)) {
            this.settings.message = "您没有定制该业务,请重新下载。";
        } else if (response.indexOf("9602") > -1) {
            this.settings.message = "请您使用CMWAP方式连接网络。";
        } else {
            this.settings.message = "激活失败，请检查网络设置后尝试重新激活。";
        }
        // The client is released whatever the reply was.
        this.httpClient = null;
        return result;
    }

    /**
     * Lets PollingTask reach the private dialog.
     */
    static DialogBox getGameState(PayManager payManager)
    {
        return payManager.gameState;
    }

    /**
     * timerId is 0 when no new key arrived, and 0 matches neither -6 nor -7. Example with mirrored
     * false: -6 calls checkActivation and -7 calls handleDone.
     */
    static void onTimer(PayManager payManager, int timerId)
    {
        if (timerId == payManager.gameState.keyLeft)
        {
            if (!payManager.gameState.mirrored) {
                payManager.checkActivation();
            } else {
                payManager.handleDone();
            }
        }
        else if (timerId == payManager.gameState.keyRight) {
            if (payManager.gameState.mirrored) {
                payManager.checkActivation();
            } else {
                payManager.handleDone();
            }
        }
    }
}
