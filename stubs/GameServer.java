/*
 * A plain stand-in for the game's server, which is not rebuilt here. It keeps accounts, dogs,
 * breeding applications, waiting puppies, gifts and mail in memory, seeded from a small data file
 * (stubs/accounts.txt), and answers the requests of shared/protocol.md from that state over HTTP
 * on the loopback address.
 *
 * Run from the repository's root: java stubs/GameServer.java [PORT [DATAFILE]]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GameServer {
    /** The marker between the transformed head of a dog record and its %-encoded name. */
    private static final String NAME_MARK = "yG^O^D";

    private static final class Account {
        String password;
        int[] gems = new int[4];
        List<String[]> mail = new ArrayList<String[]>();
    }

    private static final class Dog {
        String user;
        String name;
        int id, sex;
        /** str, val, dex, itl; then their caps in the same order. */
        int[] stats = new int[4];
        int[] caps = new int[4];
        int[] skills = new int[5];
        int[] exp = new int[5];
        /** The dog this one applied to breed with, or 0. */
        int applied;
    }

    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<Integer, Dog> dogs = new LinkedHashMap<Integer, Dog>();
    /** Puppies waiting for adoption, by parent dog: str, val, dex, itl. */
    private final Map<Integer, int[]> puppies = new HashMap<Integer, int[]>();
    private int lastMailId;
    private int requests;
    private HttpServer server;

    /**
     * Seeds the state from the data file: one line a dog,
     * user|password|dogId|name|sex|str|val|dex|itl|maxstr|maxval|maxdex|maxitl|skill0..4|exp0..4.
     */
    public GameServer(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|");
            Account account = accounts.get(f[0]);
            if (account == null) {
                account = new Account();
                account.password = f[1];
                accounts.put(f[0], account);
            }
            Dog dog = new Dog();
            dog.user = f[0];
            dog.id = Integer.parseInt(f[2]);
            dog.name = f[3];
            dog.sex = Integer.parseInt(f[4]);
            int[][] parts = {dog.stats, dog.caps, dog.skills, dog.exp};
            int at = 5;
            for (int[] part : parts) {
                for (int i = 0; i < part.length; i++) {
                    part[i] = Integer.parseInt(f[at++]);
                }
            }
            dogs.put(dog.id, dog);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        GameServer stand = new GameServer(Paths.get(args.length > 1 ? args[1] : "stubs/accounts.txt"));
        System.out.println("game-server stand-in on http://127.0.0.1:" + stand.start(port) + "/");
    }

    /** Starts answering on the loopback address; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The gems given to an account, red, green, blue, diamond. */
    public synchronized int[] gems(String user) {
        return accounts.get(user).gems.clone();
    }

    /** How many requests have come in. */
    public synchronized int requests() {
        return requests;
    }

    /** The ids of an account's mails. */
    public synchronized List<String> mailIds(String user) {
        List<String> ids = new ArrayList<String>();
        for (String[] mail : accounts.get(user).mail) {
            ids.add(mail[0]);
        }
        return ids;
    }

    private void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            body.write(chunk, 0, n);
        }
        String text = new String(body.toByteArray(), StandardCharsets.UTF_8);
        byte[] reply = answer(text.startsWith("param=") ? text.substring(6) : text).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    /** The client's PetForm.transformText: flips bits 0 and 2 of each character; its own inverse. */
    static String transform(String text) {
        StringBuilder out = new StringBuilder();
        for (char ch : text.toCharArray()) {
            out.append((char) ((~ch & 5) | (ch & 0xfffa)));
        }
        return out.toString();
    }

    synchronized String answer(String body) throws IOException {
        requests++;
        int mark = body.indexOf(NAME_MARK);
        if (mark >= 0) {
            return status(transform(body.substring(0, mark)).split("\\|", -1));
        }
        String plain = transform(body);
        if (plain.endsWith("$")) {
            plain = plain.substring(0, plain.length() - 1);
        }
        String[] f = plain.split("\\|", 6);
        if (f.length < 3) {
            return "~";
        }
        if (f[1].equals("14")) {
            return retrieve(f);
        }
        Account account = accounts.get(f[2]);
        if (f.length < 4 || account == null || !account.password.equals(f[3])) {
            return "~";
        }
        switch (f[1]) {
            case "8":
                return cancel(ownDog(f[2], f[4]));
            case "9":
            case "10":
                return answerApplicant(ownDog(f[2], f[5]), f[4], f[1].equals("10"));
            case "11":
                return apply(ownDog(f[2], f[5]), f[4]);
            case "12":
                return adopt(ownDog(f[2], f[4]));
            case "13":
                return give(f[4], f[5].split("\\|"));
            case "15":
                return mail(f[2], f[4], f[5]);
            case "16":
                return inbox(account);
            case "17":
                return delete(account, f[4]);
            default:
                return "~";
        }
    }

    private Dog dogById(String id) {
        try {
            return dogs.get(Integer.valueOf(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Dog ownDog(String user, String id) {
        Dog dog = dogById(id);
        return dog != null && dog.user.equals(user) ? dog : null;
    }

    /** The head of the whole dog record: 29|7|str|dex|itl|val|skill0..4|best0..5|exp0..4|user|pwd|dog. */
    private String status(String[] f) {
        if (f.length < 25) {
            return "~";
        }
        Account account = accounts.get(f[22]);
        Dog dog = account != null && account.password.equals(f[23]) ? ownDog(f[22], f[24]) : null;
        if (dog == null) {
            return "~";
        }
        int levels = 0;
        for (int i = 6; i <= 10; i++) {
            levels += Integer.parseInt(f[i]);
        }
        if (levels == 0) {
            return "%";
        }
        String applicant = "";
        for (Dog other : dogs.values()) {
            if (other.applied == dog.id) {
                applicant = String.valueOf(other.id);
                break;
            }
        }
        return "|" + (puppies.containsKey(dog.id) ? 2 : 1) + "|" + (dog.applied > 0 ? String.valueOf(dog.applied) : "") + "|" + applicant + "$";
    }

    private String cancel(Dog dog) {
        if (dog == null) {
            return "~";
        }
        boolean had = dog.applied > 0;
        dog.applied = 0;
        return had ? "|1" : "|0";
    }

    /** Agree or reject the applicant's application to this dog; agreeing leaves a puppy for both. */
    private String answerApplicant(Dog dog, String applicantId, boolean agree) {
        Dog applicant = dog == null ? null : dogById(applicantId);
        if (applicant == null || applicant.applied != dog.id) {
            return "|0";
        }
        applicant.applied = 0;
        if (agree) {
            int[] puppy = new int[4];
            for (int i = 0; i < 4; i++) {
                puppy[i] = (dog.caps[i] + applicant.caps[i]) / 20;
            }
            puppies.put(dog.id, puppy);
            puppies.put(applicant.id, puppy.clone());
        }
        return "|1";
    }

    private String apply(Dog dog, String targetId) {
        Dog target = dogById(targetId);
        if (dog == null || target == null || target == dog) {
            return "~";
        }
        dog.applied = target.id;
        return "|1";
    }

    /** Replies with the puppy's str, dex, itl, val. */
    private String adopt(Dog dog) {
        int[] puppy = dog == null ? null : puppies.remove(dog.id);
        if (puppy == null) {
            return "~";
        }
        return "|" + puppy[0] + "|" + puppy[2] + "|" + puppy[3] + "|" + puppy[1] + "$";
    }

    /** recipient|gem|count|held: a gift of count gems of one kind, out of those held. */
    private String give(String recipient, String[] f) {
        Account to = accounts.get(recipient);
        try {
            int gem = Integer.parseInt(f[0]);
            int count = Integer.parseInt(f[1]);
            int held = Integer.parseInt(f[2]);
            if (to == null || gem < 0 || gem > 3 || count <= 0 || count > held) {
                return "~";
            }
            to.gems[gem] += count;
            return "|1";
        } catch (RuntimeException e) {
            return "~";
        }
    }

    private String retrieve(String[] f) {
        Account account = f.length > 3 ? accounts.get(f[2]) : null;
        if (account == null || !account.password.equals(f[3])) {
            return "~";
        }
        StringBuilder out = new StringBuilder();
        for (Dog dog : dogs.values()) {
            if (dog.user.equals(f[2])) {
                out.append('|').append(dog.name).append('|').append(join(dog.stats)).append('|').append(dog.id).append('|').append(dog.sex)
                    .append('|').append(join(dog.caps)).append('|').append(join(dog.skills)).append('|').append(join(dog.exp)).append('\n');
            }
        }
        return out.toString();
    }

    private static String join(int[] values) {
        StringBuilder out = new StringBuilder();
        for (int value : values) {
            out.append(out.length() > 0 ? "|" : "").append(value);
        }
        return out.toString();
    }

    private String mail(String from, String recipient, String text) {
        Account to = accounts.get(recipient);
        if (to == null) {
            return "~";
        }
        to.mail.add(new String[] {String.valueOf(++lastMailId), from, text});
        return "|1";
    }

    private String inbox(Account account) {
        StringBuilder out = new StringBuilder();
        for (String[] mail : account.mail) {
            out.append('|').append(mail[0]).append('|').append(mail[1]).append('|').append(mail[2]).append('\n');
        }
        return out.toString();
    }

    private String delete(Account account, String ids) {
        List<String> queued = Arrays.asList(ids.split(","));
        int before = account.mail.size();
        account.mail.removeIf(mail -> queued.contains(mail[0]));
        return account.mail.size() < before ? "|1" : "|0";
    }
}
