create table xBuddyID (cBuddyJID text primary key, cFlag text, cUserID text, cBuddyName text, cFullJID text, nLastPresentTime text);
create table xChatID (nChatID integer primary key, cChatJID text, cFlag text, cUserID text, cChatName text, nMsgCount integer, nUnReadCount integer, nLastMsgID integer, cLastMsgText text, nLastMsgTime text);
create table xMsgID (nMsgID integer primary key, cFlag text, nChatID integer, nMediaID integer, nType integer, nFormat integer, nStat integer, cFromJID text, cToJID text, cStanzaID text, cText text, nMsgTime text);
create table xTableID (cTableName text primary key, nLastID integer);
