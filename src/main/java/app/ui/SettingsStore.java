package app.ui;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A storage class used to store string data, saved and loaded as XML. Data is
 * stored in a hashtable of the format {key:string, value:string}. Values of the
 * key/value pairs can be another hashtable in which case this represents a branch.
 **/
public final class SettingsStore {

	private final String name;
	private final Hashtable table = new Hashtable();

	/**
	 * Reads the stored record at once; a missing record leaves the store empty.
	 */
	public SettingsStore(String name) {
		this.name = name;
		load();
	}

	/**
	 * Retrieve a designated key value as an integer.
	 * @param key Key whose value is desired
	 * @param defaultValue value to return in case of any error
	 */
	public final int getInt(String key, int defaultValue) {
		int res = defaultValue;
		// Dots walk nested tables, so "a.b" reads key "b" inside the table stored under "a". A
		// walk that reaches a plain value returns it and ignores the rest of the key. Non-numeric
		// values give defaultValue.
		Object value = key != null ? getValue(key, table) : null;
		if(value != null && !(value instanceof Hashtable)) {
			try {
				res = Integer.parseInt(String.valueOf(value));
			} catch(NumberFormatException e) {
			}
		}
		return res;
	}

	public final void putInt(String key, int value) {
		putValue(key, String.valueOf(value));
	}

	public final void putTable(String key, Hashtable value) {
		putValue(key, value);
	}

	public final Hashtable getTable(String key) {
		// Only top-level keys are looked up here; dotted paths are not followed.
		Object table = this.table.get(key);
		return table instanceof Hashtable ? (Hashtable) table : null;
	}

	private void putValue(String key, Object value) {
		if(key == null || key.indexOf(".") != -1) {
			throw new IllegalArgumentException("The key cannot be null or contain dots.");
		}
		table.put(key, value);
	}

	private Object getValue(String key, Hashtable table) {
		Object value = table.get(key.substring(0, (key.indexOf(".") != -1 ? key.indexOf(".") : key.length())));
		return value instanceof Hashtable ? getValue(key.substring(key.indexOf(".") + 1), (Hashtable)value) : value;
	}

	private synchronized void load() {
		table.clear();
		byte[] data = RecordStoreUtil.loadBytes(name);
		if(data != null) {
			readNodes(XmlParser.parse(
					new InputStreamReader(new ByteArrayInputStream(data))), table);
		}
	}
	
	private void readNodes(XmlNode current, Hashtable table) {
		Vector children = current.getChildren();
		if(children != null) {
			Object value = null;
			for(int n = 0; n < children.size(); ++n) {
				XmlNode child = (XmlNode)children.elementAt(n);
				// Nodes without children become strings from their value attribute. Nodes with
				// children become nested tables, filled recursively, and so does a node with
				// neither: a table saved empty.
				value = ((child.getChildren() == null || child.getChildren().isEmpty()) && child.getAttribute("value") != null ?
				         child.getAttribute("value") : new Hashtable());
				if(value instanceof Hashtable) {
					readNodes(child, (Hashtable) value);
				}
				table.put(child.getName(), value);
			}
		}
	}

	public final synchronized void save() {
		// The whole tree is written out on each save. Hashtable order means sibling order is not
		// kept.
		XmlNode node = new XmlNode("settings" + name, null, null);
		node.setAttribute("id", name);
		writeNodes(table, node);
		RecordStoreUtil.saveBytes(name, node.toString().getBytes());
	}

	private void writeNodes(Hashtable table, XmlNode current) {
		Enumeration children = table.keys();
		XmlNode node = null;
		while(children.hasMoreElements()) {
			String key = (String) children.nextElement();
			Object value = table.get(key);
			node = new XmlNode(key, null, null);
			if(value instanceof Hashtable) {
				writeNodes((Hashtable) value, node);
			} else {
				node.setAttribute("value", String.valueOf(value));
			}
			current.addChild(node);
		}
	}
}
