package QDog;

/**
 * One dog of an account, as the retrieve-dog reply lists it; DogGameCanvas mode 7 shows the list
 * and stores the picked dog.
 */
public final class DogRecord {
    public String name;
    public int str, val, dex, itl;
    public int dogId, sex;
    public int maxStr, maxVal, maxDex, maxItl;
    public int skill0, skill1, skill2, skill3, skill4;
    public int exp0, exp1, exp2, exp3, exp4;
}
