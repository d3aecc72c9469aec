/*
 * Holds a fixed table of countries, each with a dialing code, a name and mobile operators listed
 * by numeric code prefixes. The constructor fills the private countries list with three entries.
 * Country and OperatorsMobile are inner classes, so each instance needs an enclosing
 * MobileOperatorsHelper.
 */
package ru.renlavex.guestforvk.utils;

import java.util.ArrayList;
import java.util.List;

public class MobileOperatorsHelper {
	
	private List<Country> countries = new ArrayList<Country>();
	
	public MobileOperatorsHelper() {
		Country c1 = new Country();
		c1.setCode("+93");
		c1.setName("Afghanistan");
			c1.addOperator("Afghan Wireless Communication Corporation", new Integer[] { 701, 702, 703, 704, 705, 706, 707, 708 } );
			c1.addOperator("TDCA", new Integer[] { 79 } );
		countries.add(c1);

		Country c2 = new Country();
		c2.setCode("+355");
		c2.setName("Albania");
			c2.addOperator("Vodafone", new Integer[] { 69 } );
		countries.add(c2);
		
		Country c3 = new Country();
		c3.setCode("+213");
		c3.setName("Algeria");
			c3.addOperator("DJEZZY", new Integer[] { 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 90, 91 } );
		countries.add(c3);
	}
	
	public class Country {
		private String code;
		private String name;
		private List<OperatorsMobile> operatorCodes = new ArrayList<OperatorsMobile>();
		public String getCode() {
			return code;
		}
		public void setCode(String code) {
			this.code = code;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		} 
		/**
		 * Wraps the name and prefix array in an OperatorsMobile and appends it in insertion order;
		 * duplicate names are not checked.
		 */
		public void addOperator(String name, Integer[] codes) {
			OperatorsMobile om = new OperatorsMobile(name, codes);
			this.operatorCodes.add(om);
		}
		public List<OperatorsMobile> getOperatorCodes() {
			return operatorCodes;
		}
		
	}
	
	public class OperatorsMobile {
		private String name;
		private Integer[] codes;
		
		public OperatorsMobile(String name, Integer[] codes) {
			super();
			this.name = name;
			this.codes = codes;
		}
		
		/**
		 * Returns the stored array itself, so changes the caller makes to it show up in this
		 * operator.
		 */
		public Integer[] getCodes() {
			return codes;
		}
		public void setCodes(Integer[] codes) {
			this.codes = codes;
		}

		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		
	}

}
