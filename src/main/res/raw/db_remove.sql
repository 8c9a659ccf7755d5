DROP TABLE IF EXISTS favPromotion;
DROP TABLE IF EXISTS localization;
