/*
 * Parses a small subset of LDAP filter syntax, a single equality test or a two-operand AND, into a
 * tree of Op objects. The tree is then evaluated against each configuration node.
 */
package com.dalvelia.arc.config.attrs;

import com.dalvelia.config.defaults.ConfigClasses;
import com.dalvelia.config.nodes.ICfgNode;

public class SearchFilter {
	protected Op	root;
	protected abstract static class Op {
		public static Op parse(String filter) {
			// For "(&(a=1)(b=2))", the text between "(&" and the final ")" is handed to And as
			// "(a=1)(b=2)".
			if(filter.startsWith("(&")) {
				return new And(filter.substring(2, filter.length()-1));
			} else {
				return new Equal(filter);
			}
		}
		public abstract boolean eval(ICfgNode node);
	}
	protected static class Equal extends Op {
		protected String	key;
		protected String	val;
		protected boolean	checkName = false;
		protected boolean	evalToTrue = false;
		public Equal(String filter) {
			//filter = (key=val)
			if(filter.isEmpty()) {
				// An empty filter matches every node.
				evalToTrue = true;
				return;
			}
			int idx = filter.indexOf('=');
			// For "(cn=store)", key is "cn" and val is "store": the text between the first "(" and
			// "=", then up to the last character.
			key = filter.substring(1, idx);
			val = filter.substring(idx+1, filter.length()-1);
			if("cn".equals(key)) {
				checkName = true;
			} else if("objectclass".equals(key)) {
				key = "objectClass";
			}
		}

		@Override
		public boolean eval(ICfgNode node) {
			if(evalToTrue)
				return true;
			if(checkName) {
				return val.equals(node.getKey());
			}
			if("objectClass".equals(key)) {
				// A compatible class passes at once; otherwise the test falls back to a stored
				// objectClass value.
				if(ConfigClasses.getInstance().isCompatible(val, node.getCls())) {
					return true;
				}
			}
			String v = node.get(key, null);
			if(v != null)
				return val.equals(v);
			//multi-valued keys are stored as key.# (count) and key.1 .. key.n
			v = node.get(key+".#", null);
			if(v == null)
				return false;
			// A count of "2" checks key.1 and key.2; a count that is not a number throws
			// NumberFormatException.
			int cnt = Integer.parseInt(v);
			for(int i=0; i<cnt; i++) {
				v = node.get(key+"."+(i+1), null);
				if(val.equals(v))
					return true;
			}
			return false;
		}
	}
	protected static class And extends Op {
		protected Op first;
		protected Op second;
		public And(String filter) {
			//filter = (key1=val1)(key2=val2)
			int idx = filter.indexOf(")(");
			// Splits at the first ")(": the first operand keeps its closing parenthesis, and the
			// second starts at the next opening one.
			first = Op.parse(filter.substring(0,idx+1));
			second = Op.parse(filter.substring(idx+1));
		}
		@Override
		public boolean eval(ICfgNode node) {
			if(first.eval(node) && second.eval(node))
				return true;
			return false;
		}
		
	}
	public SearchFilter(String filter) {
		//(&(objectclass=dcmDevice)(dicomdeviceName=dcmqrscp))
		root = Op.parse(filter);
	}

	public boolean accept(ICfgNode node) {
		// A null node is never accepted.
		if(node == null)
			return false;
		return root.eval(node);
	}

	public String getKey() {
		return "cn";
	}
	public String getPath(ICfgNode parent) {
		return "";
	}

}
