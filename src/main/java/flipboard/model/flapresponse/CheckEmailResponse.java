package flipboard.model.flapresponse;

/** Whether an email address may be used for a new account ("success"). */
public class CheckEmailResponse extends FlipboardBaseResponse {
}
