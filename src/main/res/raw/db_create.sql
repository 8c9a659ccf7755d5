CREATE TABLE favPromotion (id INTEGER, isFav INTEGER, name TEXT, start TEXT, end TEXT,
description TEXT, path TEXT, value INTEGER, unit TEXT, discountCode TEXT);
CREATE TABLE localization (id INTEGER, name TEXT, address TEXT, city TEXT, state TEXT,
postalCode TEXT, email TEXT, website TEXT, lat REAL, lng REAL);
