CREATE DATABASE IF NOT EXISTS monopoly CHARACTER SET utf8mb4;
USE monopoly;

CREATE TABLE IF NOT EXISTS user (
    uid INT AUTO_INCREMENT PRIMARY KEY,
    login VARCHAR(64) NOT NULL UNIQUE,
    password TEXT,
    name VARCHAR(255),
    photoUrl VARCHAR(1024),
    gender VARCHAR(32),
    money_real INT DEFAULT 0,
    money_game INT DEFAULT 0,
    level INT DEFAULT 0,
    currentExp INT DEFAULT 0,
    expToLevel INT DEFAULT 0,
    energy INT DEFAULT 0,
    energyMax INT DEFAULT 0,
    gamesPlayed INT DEFAULT 0,
    winCount INT DEFAULT 0,
    loseCount INT DEFAULT 0,
    drawCount INT DEFAULT 0,
    money_earn INT DEFAULT 0,
    rankWinRate INT DEFAULT 0,
    rankMoneyGame INT DEFAULT 0,
    rankWeeklyWinRate INT DEFAULT 0,
    vipBonusActive BOOLEAN DEFAULT 0,
    mafiaBonusActive BOOLEAN DEFAULT 0,
    bonusBonusActive BOOLEAN DEFAULT 0,
    lastEnergyRegenTime BIGINT DEFAULT 0,
    rightsLevel INT DEFAULT 0,
    chat_ban_time BIGINT DEFAULT 0,
    ban_time BIGINT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS googleplaypurchases (
    id INT AUTO_INCREMENT PRIMARY KEY,
    rawData TEXT,
    orderId VARCHAR(255),
    packageName VARCHAR(255),
    productId VARCHAR(255),
    purchaseTime BIGINT,
    purchaseState INT,
    purchaseToken TEXT,
    signature TEXT,
    isConsume BOOLEAN DEFAULT 0,
    buyerId INT
);

CREATE TABLE IF NOT EXISTS users_presents (
    id INT AUTO_INCREMENT PRIMARY KEY,
    senderId INT NOT NULL,
    receiverId INT NOT NULL,
    presentId INT NOT NULL
);

CREATE TABLE IF NOT EXISTS presents (
    id INT PRIMARY KEY,
    price INT NOT NULL
);

INSERT IGNORE INTO presents (id, price) VALUES (1, 5), (2, 10), (3, 25);

CREATE TABLE IF NOT EXISTS offline_messages (
    uid INT AUTO_INCREMENT PRIMARY KEY,
    senderId INT NOT NULL,
    receiverId INT NOT NULL,
    readed INT DEFAULT 0,
    date BIGINT NOT NULL,
    message TEXT
);
