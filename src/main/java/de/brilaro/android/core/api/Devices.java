package de.brilaro.android.core.api;

import java.util.LinkedList;

/**
 * Tables of device models, product lines and known bugs, matched against Build.MODEL.
 */
public class Devices
{
	public static enum Manufacturer
	{
		Samsung,
		LG,
		Amazon,
		HTC,
		Sony
	}

	public static enum Device
	{
		/**
		 * GT-I9100G - Samsung Galaxy S II DUAL
		 */
		Samsung_SG2_1("GT-I9100G"),
		/**
		 * GT-I9210T - Samsung Galaxy S II PLUS
		 */
		Samsung_SG2_2("GT-I9210T"),
		/**
		 * GT-I9100M - Samsung Galaxy S II
		 */
		Samsung_SG2_3("GT-I9100M"),
		/**
		 * SGH-I757M - Samsung Galaxy S II Skyrocket
		 */
		Samsung_SG2_4("SGH-I757M"),
		/**
		 * SGH-I727R - Samsung Galaxy S II
		 */
		Samsung_SG2_5("SGH-I727R"),
		/**
		 * SGH-I927 ROGERS - Samsung Galaxy S II
		 */
		Samsung_SG2_6("SGH-I927"),
		/**
		 * SGH-T989D - Samsung Galaxy S II X
		 */
		Samsung_SG2_7("SGH-T989D"),
		/**
		 * GT-I9108 - Samsung Galaxy S II
		 */
		Samsung_SG2_8("GT-I9108"),
		/**
		 * GT-I9100P - Samsung Galaxy S II
		 */
		Samsung_SG2_9("GT-I9100P"),
		/**
		 * ISW11SC - Samsung Galaxy S II
		 */
		Samsung_SG2_10("ISW11SC"),
		/**
		 * SC-02C - Samsung Galaxy S II
		 */
		Samsung_SG2_11("SC-02C"),
		/**
		 * SHW-M250K - Samsung Galaxy S II
		 */
		Samsung_SG2_12("SHW-M250K"),
		/**
		 * SHW-M250L - Samsung Galaxy S II
		 */
		Samsung_SG2_13("SHW-M250L"),
		/**
		 * SHW-M250S - Samsung Galaxy S II
		 */
		Samsung_SG2_14("SHW-M250S"),
		/**
		 * SGH-I777 AT&T - Samsung Galaxy S II
		 */
		Samsung_SG2_15("SGH-I777"),
		/**
		 * SGH-I727 - Samsung Galaxy S II
		 */
		Samsung_SG2_16("SGH-I727"),
		/**
		 * SGH-I927 - Samsung Galaxy S II
		 */
		Samsung_SG2_17("SGH-I927"),
		/**
		 * SPH-D710 Sprint - Samsung Galaxy S II
		 */
		Samsung_SG2_18("SPH-D710"),
		/**
		 * SGH-T989 - Samsung Galaxy S II
		 */
		Samsung_SG2_19("SGH-T989"),
		/**
		 * SCH-R760 - Samsung Galaxy S II
		 */
		Samsung_SG2_20("SCH-R760"),
		/**
		 * GT-I9105 - Samsung Galaxy S II
		 */
		Samsung_SG2_21("GT-I9105"),
		
		/**
		 * GT-N7000 - Samsung Galaxy Note GSM
		 */
		Samsung_GalaxyNote1_1("GT-N7000"),
		
		/**
		 * GT-N7100 - 	Samsung Galaxy Note 2 4G 3G 
		 */
		Samsung_GalaxyNote2_1("GT-N7100"),
		
		
		/**
		 * Nexus 4 - LG
		 */
		LG_Nexus_4("Nexus 4"),
		/**
		 * LG-P970 - LG Optimus Black
		 */
		LG_Optimus_Black("LG-P970"),
		/**
		 * LG-E612g - LG Optimus L5
		 */
		LG_Optimus_L5("LG-E612g"),
		/**
		 * LG-E610 - LG Optimus L5
		 */
		LG_Optimus_L5_2("LG-E610"),
		/**
		 * LG-P700 - LG Optimus L7
		 */
		LG_Optimus_L7("LG-P700"),
		/**
		 * LG-E970 - LG Optimus G
		 */
		LG_Optimus_G("LG-E970"),
		/**
		 * LG-LS970 - LG Optimus G
		 */
		LG_Optimus_4G("LG-LS970"),
		
		
		/**
		 * GT-I9500 - Samsung Galaxy S4
		 */
		Samsung_SG4_1("GT-I9500"),
		/**
		 * HV-E300K - Samsung Galaxy S4
		 */
		Samsung_SG4_2("HV-E300K"),
		/**
		 * HV-E300L - Samsung Galaxy S4
		 */
		Samsung_SG4_3("HV-E300L"),
		/**
		 * HV-E300S - Samsung Galaxy S4
		 */
		Samsung_SG4_4("HV-E300S"),
		/**
		 * GT-I9505 - Samsung Galaxy S4
		 */
		Samsung_SG4_5("GT-I9505"),
		/**
		 * SGH-I337 - Samsung Galaxy S4
		 */
		Samsung_SG4_6("SGH-I337"),
		/**
		 * SGH-M919 - Samsung Galaxy S4
		 */
		Samsung_SG4_7("SGH-M919"),
		/**
		 * SCH-I545 - Samsung Galaxy S4
		 */
		Samsung_SG4_8("SCH-I545"),
		/**
		 * SPH-L720 - Samsung Galaxy S4
		 */
		Samsung_SG4_9("SPH-L720"),
		/**
		 * SCH-R970 - Samsung Galaxy S4
		 */
		Samsung_SG4_10("SCH-R970"),
		/**
		 * GT-I9508 - Samsung Galaxy S4
		 */
		Samsung_SG4_11("GT-I9508"),
		/**
		 * SCH-I959 - Samsung Galaxy S4
		 */
		Samsung_SG4_12("SCH-I959"),
		/**
		 * GT-I9502 - Samsung Galaxy S4
		 */
		Samsung_SG4_13("GT-I9502"),
		/**
		 * SGH-N045 - Samsung Galaxy S4
		 */
		Samsung_SG4_14("SGH-N045"),
		/**
		 * GT-I9195 - Samsung Galaxy S4 mini
		 */
		Samsung_SG4_Mini_1("GT-I9195"),
		
		/**
		 * Kindle Fire 1st Gen
		 */
		Kindle_Fire_1st_Gen("Kindle Fire"),
		
		/**
		 * Kindle Fire 2nd Gen.
		 */
		Kindle_Fire_2nd_Gen("KFOT"),
		
		/**
		 * Kindle Fire HD 7 Zoll 2nd Gen.
		 */
		Kindle_Fire_HD_7_Zoll_2nd_Gen("KFTT"),
		
		/** 
		 * Kindle Fire HD 8.9 Zoll 2nd Gen (WIFI)
		 */		
		Kindle_Fire_HD_8_9_Zoll_2dn_Gen_WIFI("WFJWI"),
		/** 
		 * Kindle Fire HD 8.9 Zoll 2nd Gen (WAN)
		 */		
		Kindle_Fire_HD_8_9_Zoll_2dn_Gen_WAN("WFJWA"),
		
		/**
		 * Kindle Fire HD 7 Zoll 3rd Gen
		 */
		Kindle_Fire_HD_7_Zoll_3nd_Gen("KFSOWI"),
		
		/**
		 * Kindle model 3HT7G
		 */
		Kindle_3HT7G("3HT7G"),
		
		/** 
		 * Kindle Fire HDX 7 Zoll WIFI
		 */
		Kindle_Fire_HDX_7_Zoll_3rd_Gen_WIFI("KFJWI"),
		/** 
		 * Kindle Fire HDX 7 Zoll WAN
		 */
		Kindle_Fire_HDX_7_Zoll_3rd_Gen_WAN("KFTHWA"),
		
		/** 
		 * Kindle Fire HDX 8.9 Zoll WAN (LTE)
		 */
		Kindle_Fire_HDX_8_9_Zoll_3rd_Gen_WAN("KFAPWA"),
		
		/** 
		 * Kindle Fire HDX 8.9 Zoll WIFI
		 */
		Kindle_Fire_HDX_8_9_Zoll_3rd_Gen_WIFI("KFAPWI"),
		
		
		
		/**
		 * Sony Z1 (C6902)
		 */
		Sony_Z1("C6902"),
		/**
		 * Lone semicolon ends the constant list so fields and methods can follow.
		 */
		;

		private String model;

		Device(String identifier)
		{
			this.model = identifier;
		}

		public boolean isCurrentDevice()
		{
			// Exact, case-sensitive match against Build.MODEL; a model string with any other
			// spelling or suffix is not recognised.
			return (android.os.Build.MODEL.equals(this.model));
		}

		public String getModel()
		{
			return this.model;
		}
	}
	
	/**
	 * Groups devices by product line; a device may sit in more than one line.
	 */
	public static enum ProductLine
	{
		GalaxyS2(Manufacturer.Samsung,
				Device.Samsung_SG2_1, 
				Device.Samsung_SG2_2, 
				Device.Samsung_SG2_3, 
				Device.Samsung_SG2_4, 
				Device.Samsung_SG2_5,
				Device.Samsung_SG2_6,
				Device.Samsung_SG2_7, 
				Device.Samsung_SG2_8, 
				Device.Samsung_SG2_9,
				Device.Samsung_SG2_10, 
				Device.Samsung_SG2_11, 
				Device.Samsung_SG2_12, 
				Device.Samsung_SG2_13, 
				Device.Samsung_SG2_14, 
				Device.Samsung_SG2_15, 
				Device.Samsung_SG2_16, 
				Device.Samsung_SG2_17, 
				Device.Samsung_SG2_18, 
				Device.Samsung_SG2_19, 
				Device.Samsung_SG2_20, 
				Device.Samsung_SG2_21),

				Nexus4(Manufacturer.LG,
						Device.LG_Nexus_4),
				Optimus_Black(Manufacturer.LG,
						Device.LG_Optimus_Black),
						Optimus_G(Manufacturer.LG,
								Device.LG_Optimus_G,Device.LG_Optimus_4G),
								Optimus_L(Manufacturer.LG,
										Device.LG_Optimus_L5, 
										Device.LG_Optimus_L5_2, 
										Device.LG_Optimus_L7),
										
				GalaxyNote1(Manufacturer.Samsung,
												Device.Samsung_GalaxyNote1_1),
				GalaxyNote2(Manufacturer.Samsung,
						Device.Samsung_GalaxyNote2_1),

				GalaxyS4(Manufacturer.Samsung,
						Device.Samsung_SG4_1,
						Device.Samsung_SG4_2,
						Device.Samsung_SG4_3,
						Device.Samsung_SG4_4,
						Device.Samsung_SG4_5,
						Device.Samsung_SG4_6,
						Device.Samsung_SG4_7,
						Device.Samsung_SG4_8,
						Device.Samsung_SG4_9,
						Device.Samsung_SG4_10,
						Device.Samsung_SG4_11,
						Device.Samsung_SG4_12,
						Device.Samsung_SG4_13,
						Device.Samsung_SG4_14),
						
				GalaxyS4Mini(Manufacturer.Samsung,Device.Samsung_SG4_Mini_1),
						
				Kindle(Manufacturer.Amazon,
										Device.Kindle_Fire_1st_Gen,
										Device.Kindle_Fire_2nd_Gen,
										Device.Kindle_Fire_HD_7_Zoll_2nd_Gen, 
										Device.Kindle_Fire_HD_7_Zoll_3nd_Gen,
										Device.Kindle_Fire_HD_8_9_Zoll_2dn_Gen_WIFI,
										Device.Kindle_Fire_HD_8_9_Zoll_2dn_Gen_WAN,
										Device.Kindle_3HT7G,
										Device.Kindle_Fire_HDX_7_Zoll_3rd_Gen_WIFI,
										Device.Kindle_Fire_HDX_7_Zoll_3rd_Gen_WAN,
										Device.Kindle_Fire_HDX_8_9_Zoll_3rd_Gen_WAN,
										Device.Kindle_Fire_HDX_8_9_Zoll_3rd_Gen_WIFI
										),
										
				Sony_Z(Manufacturer.Sony, Device.Sony_Z1);

				private Manufacturer manufacturer;
				private Device[] devices;

				/**
				 * The given varargs array is stored and returned as is, so changes to it affect
				 * this constant.
				 */
				ProductLine(Manufacturer manufacturer, Device ... devices)
				{
					this.manufacturer = manufacturer;
					this.devices = devices;
				}

				public Device[] getDevices()
				{
					return this.devices;
				}

				public Manufacturer getManufacturer()
				{
					return this.manufacturer;
				}

				public boolean containsCurrentDevice()
				{
					return (getCurrentDevice() != null);
				}

				/**
				 * Returns the first listed device matching the current model, or null when none
				 * matches.
				 */
				public Device getCurrentDevice()
				{
					for (Device device : this.devices)
					{
						if (device.isCurrentDevice())
						return device;
					}

					return null;
				}
	}
				
	/**
	 * Known defects, each tied to the devices they affect.
	 */
	public static enum Bug
	{
		COULD_NOT_START_PREVIEW(ProductLine.Optimus_G,ProductLine.Optimus_L),
		INVERTED_DEVICEORIENTATION_LANDSCAPEMODE(ProductLine.Kindle),
		
		FULLSCREEN_NOT_SUPPORTED_FOR_FRONT_CAM(ProductLine.GalaxyS4Mini),
		GS4MINI_MAX_PREVIEW_SIZE_UNSUPPORTED_ON_FRONT_CAM(ProductLine.GalaxyS4Mini),
		
		BROKEN_CONTINUOUS_FOCUS(ProductLine.Nexus4),
		BROKEN_INFINITY_FOCUS(ProductLine.GalaxyNote1,ProductLine.GalaxyNote2,ProductLine.GalaxyS4),
		BROKEN_MAKRO_FOCUS(ProductLine.GalaxyS4),
		;
		
		private Device[] devices;
		
		/**
		 * Flattens the product lines into one device array in order; the same device twice stays
		 * twice.
		 */
		Bug(final ProductLine ... product_lines)
		{
			final LinkedList<Device> it = new LinkedList<Devices.Device>();
			for(final ProductLine pl : product_lines)
			{
				final Device[] dev = pl.getDevices();
				for(final Device d : dev) it.add(d);
			}
			
			// Passing no product line gives an empty array, and isAffected is then false.
			this.devices = it.toArray(new Device[it.size()]);
		}
		
		/**
		 * Varargs overload taking devices directly.
		 */
		Bug(final Device ... devices)
		{
			this.devices = devices;
		}
		
		/**
		 * Returns the internal array itself, so callers must not change it.
		 */
		public Device[] getAffectedDevices()
		{
			final Device[] dev = this.devices;
			return dev;
		}
		
		/**
		 * Returns the first affected device matching the running model, or null.
		 */
		public Device getAffectedDevice()
		{
			final Device[] dev = this.devices;
			for(final Device d : dev)
			{
				if(d.isCurrentDevice()) return d;
			}
			
			return null;
		}
		
		public boolean isAffected()
		{
			return getAffectedDevice()!=null;
		}
	}
}
