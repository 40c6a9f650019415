/*
 * A value object holding four identifier strings, filled in through the no-argument constructor
 * and the setters. Both equals and hashCode use all four fields and treat two nulls as matching,
 * so instances can serve as keys in hash-based collections.
 */
package gov.va.med.cds.tools.cleanup.errorq;

/** Identity used to link the record to HDR tables.
*/
public class EntityIdentifier 
{
	/**
	 * These fields are public, so they can be assigned without the setters. Changing any of the
	 * four after the object is stored in a hash set or map changes its hash, and the object can
	 * then no longer be found there.
	 */
	public String identity;
	public String namespaceId;
	public String universalId;
	public String universalIdType;
	
	public EntityIdentifier()
	{
	}

	public String getIdentity() 
	{
		return identity;
	}

	public void setIdentity(String theIdentity) 
	{
		this.identity = theIdentity;
	}

	public String getNamespaceId() {
		return namespaceId;
	}

	public void setNamespaceId(String theNamespaceId) {
		namespaceId = theNamespaceId;
	}

	public String getUniversalId() {
		return universalId;
	}

	public void setUniversalId(String theUniversalId) {
		universalId = theUniversalId;
	}

	public String getUniversalIdType() {
		return universalIdType;
	}

	public void setUniversalIdType(String theUniversalIdType) {
		universalIdType = theUniversalIdType;
	}
	
	
	/**
	 * Hashcode implementation.
	 *
	 * @return int - hashcode value.
	 */
	public int hashCode()
	{
		// Each non-null field's hash is multiplied by 1, 21, 103 or 1117 in int arithmetic, so a
		// product may wrap. The four results are summed as a long and cast back to int. For
		// example, identity "a" (hash 97) and namespaceId "b" (hash 98) give 97 + 2058 = 2155.
		long entityIdentifierHashCode = (null == identity ? 0 : identity.hashCode());
		long namespaceIdHashCode =  (namespaceId == null ? 0 : namespaceId.hashCode() * 21);
	    long universalIdHashCode =  (universalId == null ? 0 : universalId.hashCode() * 103);
	    long universalIdTypeHashCode = (universalIdType == null ? 0 : universalIdType.hashCode() * 1117);

		return ((int) (entityIdentifierHashCode + namespaceIdHashCode + universalIdHashCode + universalIdTypeHashCode));
    }

	
	/**
	 * Equals implementation.
	 *
	 * @param aObject - Object to compare to.
	 * @return boolean - True if equal; false if not equal.
	 */
	public boolean equals(Object aObject)
	{
		boolean returnValue = false;
		EntityIdentifier entityIdentifier = null;
		
		// A null argument or an object of any other type fails instanceof, so the result stays
		// false.
		if (aObject instanceof EntityIdentifier) 
		{
			entityIdentifier = (EntityIdentifier) aObject;
			
			boolean identityEquals = false;
			boolean namespaceIdEquals = false;
			boolean universalIdEquals = false;
			boolean universalIdTypeEquals = false;
			
			
			// Each field counts as equal when both sides are null or when equals returns true. A
			// null on one side against a non-null value is unequal.
			if (identity != null)
			{
				identityEquals = identity.equals(entityIdentifier.getIdentity());
			}
			else if (entityIdentifier.getIdentity() == null)
			{
				identityEquals = true;
			}
			
			if (namespaceId != null)
			{
				namespaceIdEquals = namespaceId.equals(entityIdentifier.getNamespaceId());
			}
			else if (entityIdentifier.getNamespaceId() == null)
			{
				namespaceIdEquals = true;
			}
			
			if (universalId != null)
			{
				universalIdEquals = universalId.equals(entityIdentifier.getUniversalId());
			}
			else if (entityIdentifier.getUniversalId() == null)
			{
				universalIdEquals = true;
			}
			
			if (universalIdType != null)
			{
				universalIdTypeEquals = universalIdType.equals(entityIdentifier.getUniversalIdType());
			}
			else if (entityIdentifier.getUniversalIdType() == null)
			{
				universalIdTypeEquals = true;
			}
			
			returnValue = (identityEquals && namespaceIdEquals && universalIdEquals && universalIdTypeEquals);
		}
		
		return returnValue;
	}
}
