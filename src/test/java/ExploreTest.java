import org.junit.Test;
public class ExploreTest extends GameDriver {
    @Test
    public void explore() throws Exception {
        toMainMenu(false);
        String keys = System.getProperty("keys", "");
        for (int i = 0; i < keys.length(); i++) {
            char c = keys.charAt(i);
            if (c == 'L') press(SOFT_LEFT); else if (c == 'R') press(SOFT_RIGHT); else if (c == 'w') frames(8); else press(c);
        }
        frames(10);
        System.out.println("VISITED" + visited);
    }
}
