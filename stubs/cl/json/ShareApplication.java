// Stand-in for react-native-share's ShareApplication (an RN library not served by Maven Central):
// the application names the authority of its file provider.
package cl.json;

public interface ShareApplication {
    String getFileProviderAuthority();
}
