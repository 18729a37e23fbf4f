package QDog;

import java.nio.file.Paths;

import org.junit.Before;
import org.junit.BeforeClass;

import stubs.GameServer;

/** The phone pointed at the game-server stand-in, started in this JVM on a free loopback port. */
public abstract class OnlineBase {
    static GameServer server;
    static int port;

    @BeforeClass
    public static void launch() throws Exception {
        server = new GameServer(Paths.get("stubs/accounts.txt"));
        port = server.start(0);
        Phone.start("http://127.0.0.1:" + port + "/");
    }

    /** Each test starts from the stand-in's seed. */
    @Before
    public void freshServer() throws Exception {
        server.stop();
        server = new GameServer(Paths.get("stubs/accounts.txt"));
        server.start(port);
    }

    /** Signs in as the player of a dog, as records 17, 18, 36 and 38 hold it. */
    static void account(String user, String password, int dog) {
        HighScoreStore.saveScore(17, 0, user);
        HighScoreStore.saveScore(18, 0, password);
        HighScoreStore.saveScore(36, 1, "Dog" + dog);
        HighScoreStore.saveScore(38, dog, "dogid");
        HighScoreStore.saveScore(8, 1, "skill0");
    }
}
