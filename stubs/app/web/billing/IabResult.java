package app.web.billing;

/**
 * Stand-in for the store's billing result (see IabHelper): a response code, 0 for success.
 */
public class IabResult {

  public final int response;
  public final String message;

  public IabResult(int response, String message) {
    this.response = response;
    this.message = message;
  }

  public boolean isSuccess() {
    return response == 0;
  }

  @Override
  public String toString() {
    return "IabResult: " + message + " (response " + response + ")";
  }
}
