/*
 * Activates a lock over a DataChannel in two request and response rounds. prepare must run first:
 * it makes an ECC key pair, and runProtocol sends its transformed public halves when withKeys is
 * set. runProtocol sends a public-key request, reads the lock's public key pair and nonce, checks
 * the pair (retrying once if the check fails), then hands the response to activateDevice.
 * activateDevice sends the key exchange, keeps the nonce the lock returns as broadcastId, and sets
 * the task result. reportResult files a stat record carrying that broadcastId for each outcome.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;

import com.sellaren.ulocksdk.ErrorMessages;
import com.sellaren.ulocksdk.core.ecc.ECCUtil;
import com.sellaren.ulocksdk.util.ByteUtils;

/**
 * 激活锁
 * -- 下发一串随机数给锁
 * -- 设备回复几个 shared key (owner key / family keys)
 * -- 广播用UUID
 */
public class ActivateTask extends BusyWaitTask {

    private static final String TAG = "";

    /**
     * When true the first request carries this task's own public key; when false an empty
     * PublicKeyRequest is sent. It is the only state cloneFor passes on.
     */
    private boolean  withKeys;
    /**
     * Six ASCII '8' bytes, passed as the first argument of every EccKeyExchangeRequest this class
     * builds.
     */
    private byte[]   defaultCode = new byte[] {'8', '8', '8', '8', '8', '8'};
    private byte[]   publicKeyX;
    private byte[]   publicKeyY;
    private byte[]   privateKey;
    /**
     * Nonce taken from the ActivateResponse. It is null until activation succeeds, so failure
     * records filed before that carry null.
     */
    private byte[]   broadcastId;

    public ActivateTask(BaseDevice d, boolean withKeys) {
        super(d);
        this.withKeys = withKeys;
    }

    @Override
    public final LockTask cloneFor(BaseDevice d) {
        // The clone gets only withKeys; the key fields and broadcastId start unset, so prepare has
        // to run again on the clone.
        return new ActivateTask(d, withKeys);
    }

    // 密钥>生成公私钥
    @Override
    public final boolean prepare(Context context) {
        try {
            Logger.info(TAG, "Generating key pair...");

            // Indexes 0 and 1 go through ByteUtils.transform into publicKeyX and publicKeyY; index
            // 2 is stored unchanged as privateKey.
            byte[][] keyPair = ECCUtil.generateKeyPairChar();
            this.publicKeyX = ByteUtils.transform(keyPair[0]);

            this.publicKeyY = ByteUtils.transform(keyPair[1]);
            this.privateKey = keyPair[2];

            // The private key bytes are never printed, only masked placeholders.
            if (Logger.isDebugEnabled()) {
                Logger.info(TAG, "Generated Public X: " + ByteUtils.toHex(keyPair[0]));
                Logger.info(TAG, "Generated Public Y: " + ByteUtils.toHex(keyPair[1]));
                Logger.info(TAG, "Generated Private K: ***");

                Logger.info(TAG, "Generated Public X: " + ByteUtils.toHex(this.publicKeyX));
                Logger.info(TAG, "Generated Public Y: " + ByteUtils.toHex(this.publicKeyY));
                Logger.info(TAG, "Generated Private K: ***");

                Logger.info(TAG, "Transformed Public X: " + ByteUtils.toHex(this.publicKeyX));
                Logger.info(TAG, "Transformed Public Y: " + ByteUtils.toHex(this.publicKeyY));
                Logger.info(TAG, "Transformed Private K: ***");
            }

            return true;
        } catch (Exception e) {
            // A failure in generation or transform sets failure code 129 and returns false,
            // leaving the key fields unset from that point on.
            e.printStackTrace();
            String message = ErrorMessages.getMessage("UartTaskFailToGeneratePublicKey");
            notifyFailure(129, null, message);
            return false;
        }
    }


    /**
     * Second round; keyInfo must come from a response runProtocol accepted. Returns true only when
     * an ActivateResponse arrives within 15000 ms: a null request body gives code 130, a timeout
     * 132, and success 128 with the response as payload.
     */
    private boolean activateDevice(Context context, DataChannel adaptor, KeyInfoResponse keyInfo) {
        Logger.info(TAG, "Activating...");

        EccKeyExchangeRequest rotate =
                new EccKeyExchangeRequest(defaultCode, keyInfo.nonce, keyInfo.firstKey, keyInfo.secondKey);
        byte[] sendData = rotate.getBody();

        // A null body skips sending and goes straight to the code-130 branch below.
        if (sendData != null) {
            adaptor.sendData(sendData);
            ActivateResponse response = new ActivateResponse(adaptor);
            boolean ret = response.receive(15000);
            if (!ret) {
                Logger.info(TAG, "Get no response for activating.");
                String message;
                // A null context only swaps the ErrorMessages lookup for a fixed English text; the
                // code stays 132 either way.
                if (context != null) {
                    message = ErrorMessages.getMessage("ActivateTaskResultNoRspForActivating");
                    setResult(132, null, message);
                } else {
                    message = "Get no response for activating.";
                    setResult(132, null, message);
                }
                this.reportResult(1, "Wrong activate response: manual no response");
                return false;
            } else {
                // Assigned before reportResult(0, ...) so the success record carries the lock's
                // broadcast ID.
                broadcastId = response.nonce;

                if (Logger.isDebugEnabled()) {
                    Logger.info(TAG, "iLock Broadcast ID:" + ByteUtils.toHex(response.nonce));
                    Logger.info(TAG, "Owner Key:***");
                    // Only the number of family keys shows in the log, one masked line per data
                    // block.
                    for (int i = 0; i < response.dataBlocks.length; i++) {
                        Logger.info(TAG, "Family Key " + i + ": ***");
                    }
                    Logger.info(TAG, "Guest Key:***");
                }

                Logger.info(TAG, "Finish activating.");
                setResult(128, response, "SUCCESS");
                this.reportResult(0, "");
                return true;
            }
        } else {
            Logger.error(TAG, "No data to send.");
            String resultMessgae;
            if (context != null) {
                resultMessgae = ErrorMessages.getMessage("ActivateTaskResultNoDataForActivatingToSend");
                setResult(130, null, resultMessgae);
            } else {
                resultMessgae = "No data for activating to send.";
                setResult(130, null, resultMessgae);
            }
            this.reportResult(1, "Failed to send data to activate.");
            return false;
        }
    }

    // @好几次的收发
    // 协议流程，开锁不一样
    @Override
    @SuppressLint("SimpleDateFormat")
    protected final boolean runProtocol(Context context, DataChannel adaptor) {

        // First round. Each failure branch sets its result and files a record, then leaves
        // keyInfoRsp null so the check at the end returns false without calling activateDevice.
        Logger.info(TAG, "Start activating task.");

        boolean ret;
        KeyInfoResponse keyInfoRsp = null;
        try {
            // 100 ms pause before the first send; an interrupt here lands in the catch block as
            // code 133.
            Thread.sleep(100);
            PublicKeyRequest keyReq;
            // publicKeyX and publicKeyY are read here, so with withKeys set prepare must already
            // have filled them.
            if (withKeys) {
                keyReq = new PublicKeyRequest(publicKeyX, publicKeyY);
            } else {
                keyReq = new PublicKeyRequest();
            }

            byte[] sendData = keyReq.getBody();

            Logger.info(TAG, "Sending public key request for activating.");
            boolean sendStatus = adaptor.sendData(sendData);
            // A send failure sets 131; keyInfoRsp is still null, so the method returns false
            // below.
            if (!sendStatus) {
                String resultMessgae = ErrorMessages.getMessage("UartTaskFailToSendDataForAESPublicKey");
                setResult(131, null, resultMessgae);

                Logger.error(TAG, "Failed to send data for AES activate public key: " + this);
                this.reportResult(1, "Failed to send data: public key for activation.");
            } else {

                keyInfoRsp = new KeyInfoResponse(adaptor);
                // Waits up to 15000 ms; false means no KeyInfoResponse was read in time.
                ret = keyInfoRsp.receive(15000);

                if (!ret) {
                    String message;
                    Logger.info(TAG, "Get no response for retrieving public key");
                    if (context != null) {
                        message = ErrorMessages.getMessage("ActivateTaskResultNoRspForPublicKey");
                        setResult(132, null, message);
                    } else {
                        message = "Get no response for retrieving public key";
                        setResult(132, null, message);
                    }
                    this.reportResult(1, "No resp for public key.");
                    // Cleared so the final null check stops the flow; the retry branch does the
                    // same.
                    keyInfoRsp = null;
                } else {
                    if (Logger.isDebugEnabled()) {
                        Logger.info(TAG, "Get public key x: " + ByteUtils.toHex(keyInfoRsp.firstKey));
                        Logger.info(TAG, "Get public key y: " + ByteUtils.toHex(keyInfoRsp.secondKey));
                        Logger.info(TAG, "Get random code: " + ByteUtils.toHex(keyInfoRsp.nonce));
                    }


                    // If ECCUtil rejects the lock's X and Y pair, the same request body is sent
                    // once more and a new response is read; there is a single retry, and its reply
                    // goes on to activation as it is.
                    if (!ECCUtil.verifyPublicKeyPair(keyInfoRsp.firstKey, keyInfoRsp.secondKey)) {
                        Logger.warn(TAG, "Public key is not valid, try again...");
                        sendData = keyReq.getBody();

                        Logger.info(TAG, "Sending public key request for deleting ekey.");
                        adaptor.sendData(sendData);

                        keyInfoRsp = new KeyInfoResponse(adaptor);
                        ret = keyInfoRsp.receive(15000);

                        if (!ret) {
                            String message;
                            Logger.info(TAG, "Get no response for retrieving public key");
                            if (context != null) {
                                message = ErrorMessages.getMessage("ActivateTaskResultNoRspForPublicKey");
                                setResult(132, null, message);
                            } else {
                                message = "Get no response for retrieving public key";
                                setResult(132, null, message);
                            }
                            this.reportResult(1, "No resp for public key again.");
                            keyInfoRsp = null;
                        }
                    }
                }
            }


            // keyInfoRsp is non-null only after a response was received, so every earlier failure
            // ends here with false.
            if (keyInfoRsp == null) {

                return false;
            } else {
                return activateDevice(context, adaptor, keyInfoRsp);
            }
        } catch (Exception e) {
            // Any exception, including an interrupted sleep, sets code 133 with the exception text
            // and files a failure record.
            Logger.error(TAG, "Error when running activating task." + e.toString());
            e.printStackTrace();

            String resultMessgae = "激活失败,发生异常:" + e.toString();
            setResult(133, null, resultMessgae);

            this.reportResult(1, "Exception: " + e.toString());
            return false;
        }
    }

    /**
     * Files one stat record per call. Session, phone model, OS and app version, and lock ID are
     * read fresh each time, and the message is statusMessage followed by the given text.
     */
    private void reportResult(int status, String message) {
        message = statusMessage + message;
        // Folds any non-zero status to 1; e.g. reportResult(1, "No resp for public key.") stores
        // 1, and success stores 0.
        status = status == 0 ? 0 : 1;

        String sessionID = SessionManager.getInstance().sessionId;
        String phoneSerial = DeviceConfig.getDeviceModel();
        String phoneOsVersion = DeviceConfig.getOsVersion();
        String appVersion = Version.getChannel() + "-" + Version.getFullVersion();
        byte[] broadcastId = this.broadcastId;
        String isType00000001 = SessionManager.getInstance().typeFlag;
        String lockMacAddr = device.getIdString();
        BaseErrorResult pst = new BaseErrorResult(
                sessionID, phoneSerial, phoneOsVersion, appVersion, broadcastId, lockMacAddr, status, message, createdAt
        );

        ErrorStatReporter.getInstance().addErrorStat(pst);
    }

    @Override
    public final String getDescription() {
        return "";
    }
}
