import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsFirstItemAndConfirmOpensItsUrl() throws Exception {
        Phone.menu("GloftDRVR.jad");
        assertEquals(0, Phone.get("UrlMenuScreen", "currentItemId"));
        Phone.key(-6);
        Phone.until(() -> !Phone.running());
        assertEquals("[http://localhost/game1]", Phone.requests.toString());
    }
}
