// Stand-in for the consent SDK's form error (part of the ad service, not rebuilt here).
package consentform;

public class ConsentFormError {
}
