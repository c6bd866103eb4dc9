/*
 * Stand-in for the XEP-0184 (message delivery receipts) classes that Smack 3.2.1 lacks: the
 * <received xmlns='urn:xmpp:receipts' id='...'/> extension, and its Provider, which makes an
 * incoming receipt parse as a DeliveryReceipt once it is registered with the ProviderManager.
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class DeliveryReceipt implements PacketExtension {
	public static final String ELEMENT = "received";
	public static final String NAMESPACE = "urn:xmpp:receipts";

	private final String mId;

	public DeliveryReceipt(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}

	public String getElementName() {
		return ELEMENT;
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	public String toXML() {
		return "<" + ELEMENT + " xmlns='" + NAMESPACE + "' id='" + mId + "'/>";
	}

	public static class Provider implements PacketExtensionProvider {
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			DeliveryReceipt xReceipt = new DeliveryReceipt(parser.getAttributeValue("", "id"));
			while (parser.getEventType() != XmlPullParser.END_TAG || !ELEMENT.equals(parser.getName())) {
				parser.next();
			}
			return xReceipt;
		}
	}
}
