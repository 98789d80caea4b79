package de.brilaro.lib.localization;

import java.io.Serializable;

public class Locale implements Serializable  {

	public String country;
	public String language;
	public String dialect;

	public Locale(String country, String language, String dialect) {
		super();
		// Country and dialect are normalised to "" so toString, isMoreGenericOrEqualThan and
		// equals never see null for them.
		this.country 	= country==null?"":country;		// may be null like java.util.Locale => Locale.ROOT aka default locale
		if(language==null)
			throw new RuntimeException("language is the only one which may not be null");
		this.language 	= language;
		this.dialect 	= dialect==null?"":dialect;
	}
	
	@Override
	public String toString() {
		// Empty parts are kept, so Locale("DE","de",null) gives "DE_de_", the key used to find a
		// provider's resource.
		return country + "_" + language + "_" + dialect;
	}

	/**
	 * Produces language_COUNTRY, for example "de_DE", or just the language when no country is set.
	 */
	public String toISOString() {
		if(country.length()==0)
			return language;
		return language + "_" + country.toUpperCase();
	}


	/** allows to check if this locale is more generic than or equal to the other one.
	 * 
	 * @param other
	 * @return true, if both share the language and this locale's country and dialect are either equal
	 * 			to the other's or empty
	 */
	public boolean isMoreGenericOrEqualThan(Locale other){
		// Empty country or dialect acts as a wildcard, so ("","de","") is more generic than
		// ("AT","de","x"), but not the other way round.
		return
			(language.equals(other.language)) && 		// languages must match
			(country.equals(other.country) || 			// this has specific country
			 country.isEmpty()) && 						// this may be also generic country (all countries)
			(dialect.equals(other.dialect) || 			// this has specific dialect
			 dialect.isEmpty()); 						// this may be also generic dialect (all dialects)
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((country == null) ? 0 : country.hashCode());
		result = prime * result + ((dialect == null) ? 0 : dialect.hashCode());
		result = prime * result + ((language == null) ? 0 : language.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Locale other = (Locale) obj;
		if (country == null) {
			if (other.country != null)
				return false;
		} else if (!country.equals(other.country))
			return false;
		if (dialect == null) {
			if (other.dialect != null)
				return false;
		} else if (!dialect.equals(other.dialect))
			return false;
		if (language == null) {
			if (other.language != null)
				return false;
		} else if (!language.equals(other.language))
			return false;
		return true;
	}

}
