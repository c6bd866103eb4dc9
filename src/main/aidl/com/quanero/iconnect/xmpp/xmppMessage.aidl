package com.quanero.iconnect.xmpp;

parcelable xmppMessage;
