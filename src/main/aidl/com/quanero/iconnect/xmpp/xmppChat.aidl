package com.quanero.iconnect.xmpp;

parcelable xmppChat;
