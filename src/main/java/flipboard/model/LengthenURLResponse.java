package flipboard.model;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/** The long URL a short link stands for, under "result". */
public class LengthenURLResponse extends FlipboardBaseResponse {
    public String result;
}
