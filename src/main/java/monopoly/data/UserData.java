/*
 * Field names match the user table's columns, so DBManager.select fills them. photo_url arrives
 * through a column alias, and friendsThatInstallApp has no column.
 */
package monopoly.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A player, as in the user table.
 */
public class UserData {

    public int uid;
    public String name;
    public String photo_url;
    public String gender;
    public int money_real;
    /**
     * Private with only a getter, yet select still fills it through reflection.
     */
    private int money_game;
    public int level;
    public int currentExp;
    public int expToLevel;
    public int energy;
    public int energyMax;
    public int gamesPlayed;
    public int winCount;
    public int loseCount;
    public int drawCount;
    public int money_earn;
    public int rankWinRate;
    public int rankMoneyGame;
    public int rankWeeklyWinRate;
    public boolean vipBonusActive;
    public boolean mafiaBonusActive;
    public boolean bonusBonusActive;
    public long lastEnergyRegenTime;
    public int rightsLevel;
    public long chat_ban_time;
    /**
     * Epoch milliseconds until which the ban lasts. BanCommand sets it to the current time plus
     * the ban length.
     */
    public long ban_time;
    /** Facebook ids of the friends that play the game. */
    public List<String> friendsThatInstallApp = new ArrayList<String>();

    public int getMoney_game() {
        return money_game;
    }
}
