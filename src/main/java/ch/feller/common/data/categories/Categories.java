/*
 * Groups functions into six categories, each holding a string key such as STR_LIGHTS that
 * getCategory returns unchanged.
 */
package ch.feller.common.data.categories;

/**
 * Categories
 */
public class Categories {


	/**
	 * Categories known in KNX
	 */
	public enum CategoryKnx {
		BLINDS("STR_JALOUSIES"), 
		CLIMATE("STR_CLIMATE"), 
		LIGHTS("STR_LIGHTS"), 
		OTHERS("STR_OTHER_FUNCTIONS"), 
		PLUGS("STR_PLUGS"), 
		SECURITY("STR_SECURITY");
		
		private String	category;
		
		
		CategoryKnx(String category) {
			this.category	= category;
		}
		
		
		public String getCategory() {
			return this.category;
		}
	}
}
